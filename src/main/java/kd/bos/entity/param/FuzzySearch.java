package kd.bos.entity.param;

import java.util.ArrayList;
import java.util.List;

/**
 * The fuzzy-search setting of a basedata entity: the fields searched, the columns of the drop-down, how many
 * rows it shows and whether the default sort applies.
 */
public class FuzzySearch {
	private List<String> searchFields = new ArrayList<>();
	private List<ShowColumn> comboListFields = new ArrayList<>();
	/**
	 * Rows shown in the drop-down when the parameter leaves it unset.
	 */
	private int pageSize = 10;
	private boolean defaultSort = true;

	/** The searched fields, a live list the setting's builders add to. */
	public List<String> getSearchFields() {
		return searchFields;
	}

	/**
	 * Replaces the list itself, so builders holding the old list no longer add to this setting.
	 */
	public void setSearchFields(List<String> searchFields) {
		this.searchFields = searchFields;
	}

	/** The drop-down columns in display order, a live list the setting's builders add to. */
	public List<ShowColumn> getComboListFields() {
		return comboListFields;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public boolean isDefaultSort() {
		return defaultSort;
	}

	public void setDefaultSort(boolean defaultSort) {
		this.defaultSort = defaultSort;
	}
}
