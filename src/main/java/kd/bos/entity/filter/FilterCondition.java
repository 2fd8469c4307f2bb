package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A filter a user or a setting defines: rows of field, compare type and values, joined in order.
 */
public class FilterCondition {
	/**
	 * Rows in join order. getFilterRow hands out this live list.
	 */
	private List<SimpleFilterRow> filterRow = new ArrayList<>();

	public List<SimpleFilterRow> getFilterRow() {
		return filterRow;
	}

	public void addFilterRow(SimpleFilterRow row) {
		filterRow.add(row);
	}

	/**
	 * The rows as the client's filter grid takes them: fieldName, compareType, value, baseDataIds, logic,
	 * leftBracket and rightBracket of each.
	 */
	public List<Map<String, Object>> createMetaData() {
		List<Map<String, Object>> rows = new ArrayList<>(filterRow.size());
		for (SimpleFilterRow row : filterRow) {
			Map<String, Object> map = new HashMap<>();
			map.put("fieldName", row.getFieldName());
			map.put("compareType", row.getCompareType());
			// Both lists are always present, and empty when the row holds none.
			map.put("value", values(row.getValue()));
			map.put("baseDataIds", values(row.getBaseDataIds()));
			map.put("logic", row.getLogic());
			map.put("leftBracket", row.getLeftBracket());
			map.put("rightBracket", row.getRightBracket());
			rows.add(map);
		}
		return rows;
	}

	/**
	 * The plain values of filter values.
	 */
	static List<Object> values(List<FilterValue> filterValues) {
		// A null list gives an empty one. Null values inside the filter values are kept, in order.
		List<Object> values = new ArrayList<>();
		if (filterValues != null) {
			for (FilterValue filterValue : filterValues) {
				values.add(filterValue.getValue());
			}
		}
		return values;
	}
}
