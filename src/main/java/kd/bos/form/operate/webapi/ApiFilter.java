package kd.bos.form.operate.webapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.orm.query.QFilter;

/**
 * The filters a basedata lookup of a Web-API import runs with, and their descriptions for its error messages: per
 * searched item, the name of the searched field and the condition on it; and those of the filters common to all.
 */
public class ApiFilter {
	private final List<QFilter> filters = new ArrayList<>();
	/**
	 * Descriptions of the filters shared by all items, for error messages.
	 */
	private final List<String> commonfilterDesc = new ArrayList<>();
	/**
	 * Keyed by search item; BasedataItem's equality decides which items share an entry.
	 */
	private final Map<BasedataItem, String> searchName = new HashMap<>();
	private final Map<BasedataItem, String> filterDesc = new HashMap<>();

	public List<QFilter> getFilters() {
		return filters;
	}

	public List<String> getCommonfilterDesc() {
		return commonfilterDesc;
	}

	public Map<BasedataItem, String> getSearchName() {
		return searchName;
	}

	public Map<BasedataItem, String> getFilterDesc() {
		return filterDesc;
	}

	/**
	 * A copy of the current filters: filters added later do not change the returned array.
	 */
	public QFilter[] toArray() {
		return filters.toArray(new QFilter[0]);
	}
}
