package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.CompareType;

/**
 * The compare types added to a filter grid's fields, by field name, in a form the page cache keeps
 * as JSON.
 */
public class FilterCompareTypeList {
	/**
	 * The order follows the map handed to create.
	 */
	private List<FieldCompareTypes> fields = new ArrayList<>();

	public static FilterCompareTypeList create(Map<String, List<CompareType>> fieldCompareTypeMap) {
		FilterCompareTypeList list = new FilterCompareTypeList();
		for (Map.Entry<String, List<CompareType>> entry : fieldCompareTypeMap.entrySet()) {
			FieldCompareTypes field = new FieldCompareTypes();
			field.fieldName = entry.getKey();
			// Each list is copied, so later changes to the source map's lists do not reach this
			// form.
			field.compareTypes = new ArrayList<>(entry.getValue());
			list.fields.add(field);
		}
		return list;
	}

	public Map<String, List<CompareType>> toFieldCompareTypeMap() {
		// LinkedHashMap keeps the list's field order; a repeated field name keeps its last list.
		// The lists are handed out as they are held, not copied.
		Map<String, List<CompareType>> map = new LinkedHashMap<>();
		for (FieldCompareTypes field : fields) {
			map.put(field.fieldName, field.compareTypes);
		}
		return map;
	}

	/**
	 * The compare types of one field.
	 */
	public static class FieldCompareTypes {
		private String fieldName;
		private List<CompareType> compareTypes;
	}
}
