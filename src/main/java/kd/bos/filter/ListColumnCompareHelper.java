package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterField;

/**
 * Puts on a grid or list column what the filter of its header offers.
 */
public class ListColumnCompareHelper {

	/**
	 * Sets on the column: "compareTypes" (the ids of the field's compare types, then of the custom
	 * ones kept for the field name, less the excluded ones), "defaultCompareType" (the given one when
	 * offered, else the first), "multiFilter", and "filterType", "defaultValue", "comboItems" when
	 * given. A column without a filter field gets "filter": false.
	 */
	public static void setColumnCompareOperators(FilterField filterField, Map<String, Object> column,
			Map<String, List<CompareType>> customCompareTypes, String defaultCompareTypeId, String filterType,
			Object defaultValue, List<Object> comboItems, List<String> excludedCompareTypeIds, boolean multiFilter) {
		if (filterField == null) {
			// Nothing else is set on a column without a filter field.
			column.put("filter", false);
			return;
		}
		// Copied, so adding the custom types leaves the field's own list unchanged.
		List<CompareType> types = new ArrayList<>(filterField.getCompareTypes());
		if (customCompareTypes != null && customCompareTypes.get(filterField.getFieldName()) != null) {
			types.addAll(customCompareTypes.get(filterField.getFieldName()));
		}
		List<String> ids = new ArrayList<>();
		for (CompareType type : types) {
			// Skips nulls and repeats, so an id in both lists appears once, at its first place.
			if (type != null && !ids.contains(type.getId())
					&& (excludedCompareTypeIds == null || !excludedCompareTypeIds.contains(type.getId()))) {
				ids.add(type.getId());
			}
		}
		column.put("compareTypes", ids);
		if (defaultCompareTypeId != null && ids.contains(defaultCompareTypeId)) {
			column.put("defaultCompareType", defaultCompareTypeId);
		} else if (!ids.isEmpty()) {
			column.put("defaultCompareType", ids.get(0));
		}
		// Set on every column that has a filter field, true or false.
		column.put("multiFilter", multiFilter);
		if (filterType != null) {
			column.put("filterType", filterType);
		}
		if (defaultValue != null) {
			column.put("defaultValue", defaultValue);
		}
		if (comboItems != null) {
			column.put("comboItems", comboItems);
		}
	}
}
