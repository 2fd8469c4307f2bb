package kd.bos.form.operate.webapi;

import java.util.Map;

/**
 * One row of a Web-API import: the source object given for it (the bill or one of its entry rows), the row it
 * belongs to (an entry row's bill) and its index in the import, which errors name.
 */
public class RowMapper {
	private final Map<String, Object> sourceObj;
	private final RowMapper parent;
	private final int excelRowIndex;

	public RowMapper(Map<String, Object> sourceObj, RowMapper parent, int excelRowIndex) {
		this.sourceObj = sourceObj;
		this.parent = parent;
		this.excelRowIndex = excelRowIndex;
	}

	/**
	 * The source value of the field; with includeParent, when this row has none, that of the rows it belongs to.
	 */
	public Object getValueFromSourceObj(String key, boolean includeParent) {
		// A key mapped to null counts as missing, the same as an absent key.
		Object value = sourceObj.get(key);
		// Walks up through the parents until one has a value; with none, the result is null.
		if (value == null && includeParent && parent != null) {
			return parent.getValueFromSourceObj(key, true);
		}
		return value;
	}

	public int getExcelRowIndex() {
		return excelRowIndex;
	}
}
