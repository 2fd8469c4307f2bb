package kd.bos.form.field.format;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.column.AbstractColumnDesc;

/**
 * What a field formatter knows about the list page it formats: the page's rows, its columns, the
 * page size, whether the values are for an export, and the key fields of the list (e.g. "mainOrgId").
 */
public class FieldFormatContext {
	/**
	 * Rows of the current page only, not the whole list.
	 */
	private final DynamicObjectCollection pageData;
	private final List<AbstractColumnDesc> cols;
	private final int perPageSize;
	private final boolean forExport;
	private final Map<String, Object> keyFields;

	/**
	 * Argument order differs from field order: keyFields comes before forExport.
	 */
	public FieldFormatContext(DynamicObjectCollection pageData, List<AbstractColumnDesc> cols, int perPageSize,
			Map<String, Object> keyFields, boolean forExport) {
		this.pageData = pageData;
		this.cols = cols;
		this.perPageSize = perPageSize;
		this.keyFields = keyFields;
		this.forExport = forExport;
	}

	public DynamicObjectCollection getPageData() {
		return pageData;
	}

	public List<AbstractColumnDesc> getCols() {
		return cols;
	}

	public int getPerPageSize() {
		return perPageSize;
	}

	/**
	 * True when the values go to an export rather than to the page.
	 */
	public boolean isForExport() {
		return forExport;
	}

	/**
	 * The list's key fields by role, e.g. "mainOrgId" to the name of the row field holding the main org.
	 */
	public Map<String, Object> getKeyFields() {
		return keyFields;
	}
}
