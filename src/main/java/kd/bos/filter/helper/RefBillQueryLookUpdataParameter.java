package kd.bos.filter.helper;

import java.util.List;
import java.util.Map;

import kd.bos.entity.BillEntityType;
import kd.bos.list.ListShowParameter;

/**
 * What a referenced-bill fuzzy lookup asks for: the bill type, the text searched in which fields,
 * the fields shown and their row positions, the page (start row from 0, row count), the list
 * parameter whose filters apply, and whether rows keep the default order (by bill number). A
 * basedata lookup asks the same of its basedata type (QueryLookUpdataParameter).
 */
public class RefBillQueryLookUpdataParameter {
	/**
	 * Only para and defaultSort can change after construction. para stays null until setPara is
	 * called, and defaultSort stays false until set.
	 */
	private final BillEntityType entityType;
	private final List<String> searchFields;
	private final List<String> showFields;
	private final String searchKey;
	private final int start;
	private final int top;
	/**
	 * The lists and this map are kept as given, not copied, so later changes by the caller show
	 * through the getters.
	 */
	private final Map<String, Integer> fieldsIndexMap;
	private ListShowParameter para;
	private boolean defaultSort;

	public RefBillQueryLookUpdataParameter(BillEntityType entityType, List<String> searchFields,
			List<String> showFields, String searchKey, int start, int top, Map<String, Integer> fieldsIndexMap) {
		this.entityType = entityType;
		this.searchFields = searchFields;
		this.showFields = showFields;
		this.searchKey = searchKey;
		// start and top are stored unchecked; no range is enforced here.
		this.start = start;
		this.top = top;
		this.fieldsIndexMap = fieldsIndexMap;
	}

	public BillEntityType getEntityType() {
		return entityType;
	}

	public List<String> getSearchFields() {
		return searchFields;
	}

	public List<String> getShowFields() {
		return showFields;
	}

	public String getSearchKey() {
		return searchKey;
	}

	public int getStart() {
		return start;
	}

	public int getTop() {
		return top;
	}

	public Map<String, Integer> getFieldsIndexMap() {
		return fieldsIndexMap;
	}

	public ListShowParameter getPara() {
		return para;
	}

	public void setPara(ListShowParameter para) {
		this.para = para;
	}

	public boolean isDefaultSort() {
		return defaultSort;
	}

	public void setDefaultSort(boolean defaultSort) {
		this.defaultSort = defaultSort;
	}
}
