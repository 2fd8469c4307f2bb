package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Turns a filter condition on an entity type into a QFilter, the rows joined left to right.
 */
public class FilterBuilder {
	private final IDataEntityType entityType;
	private final FilterCondition condition;
	private final boolean ignoreUnknownFields;
	/**
	 * Null until buildFilter runs, and still null after it when every row was left out.
	 */
	private QFilter qFilter;
	/**
	 * Set only by the filter-object constructor, and setFieldCompareTypeMap needs it.
	 */
	private FilterObject filterObject;

	/**
	 * @param ignoreUnknownFields whether a row naming no field of the type is left out (else it fails)
	 */
	public FilterBuilder(IDataEntityType entityType, FilterCondition condition, boolean ignoreUnknownFields) {
		this.entityType = entityType;
		this.condition = condition;
		this.ignoreUnknownFields = ignoreUnknownFields;
	}

	/**
	 * A builder that fills the rows of the filter object (see setSchemeSetting).
	 */
	public FilterBuilder(MainEntityType entityType, FilterObject filterObject) {
		// Unknown fields are always left out here. The condition is the object's own, so rows set
		// through this builder are the object's rows.
		this(entityType, filterObject.getFilterCondition(), true);
		this.filterObject = filterObject;
	}

	/**
	 * The filter field of the name on the type, or null.
	 */
	public static FilterField getFilterField(MainEntityType entityType, String fieldName) {
		return FilterField.create(entityType, fieldName);
	}

	/**
	 * The compare type of the id for the field: among the compare types added for the field name when
	 * there are any, else among the field's own; null when neither has it.
	 */
	public static CompareType getCompareType(String fieldName, FilterField filterField, String compareTypeId,
			Map<String, List<CompareType>> fieldCompareTypeMap) {
		// When the map's list lacks the id, the lookup falls through to the field's own types
		// rather than returning null.
		if (fieldCompareTypeMap != null && fieldCompareTypeMap.get(fieldName) != null) {
			CompareType compareType = CompareType.find(fieldCompareTypeMap.get(fieldName), compareTypeId);
			if (compareType != null) {
				return compareType;
			}
		}
		return filterField.getCompareType(compareTypeId);
	}

	/**
	 * Compare types added to fields by name (see getCompareType).
	 */
	public void setFieldCompareTypeMap(Map<String, List<CompareType>> fieldCompareTypeMap) {
		filterObject.setFieldCompareTypeMap(fieldCompareTypeMap);
	}

	/**
	 * Puts the rows of a saved scheme into the filter object. Each row holds lists under "FieldName",
	 * "Compare", "Value", "Logic", "LeftBracket" and "RightBracket" (first element taken, Value whole).
	 *
	 * @param replace whether the rows replace those the object holds (else they are added)
	 */
	public void setSchemeSetting(List<Map<String, List<Object>>> schemeRows, boolean replace) {
		if (replace) {
			// Clears the condition's live list, which a filter-object builder shares with its
			// object.
			condition.getFilterRow().clear();
		}
		for (Map<String, List<Object>> schemeRow : schemeRows) {
			List<FilterValue> values = new ArrayList<>();
			// A row with no "Value" key gets no values. A null in the list is kept as a value.
			for (Object value : schemeRow.getOrDefault("Value", new ArrayList<>())) {
				FilterValue filterValue = new FilterValue();
				filterValue.setValue(value);
				values.add(filterValue);
			}
			condition.addFilterRow(new SimpleFilterRow(first(schemeRow, "LeftBracket"), first(schemeRow, "Compare"),
					first(schemeRow, "FieldName"), first(schemeRow, "RightBracket"), first(schemeRow, "Logic"), values));
		}
	}

	private static String first(Map<String, List<Object>> schemeRow, String key) {
		List<Object> list = schemeRow.get(key);
		// A missing key, an empty list and a null first element all give null. A null logic is
		// read as "and" when the filter is built.
		return list == null || list.isEmpty() || list.get(0) == null ? null : list.get(0).toString();
	}

	/**
	 * Builds the filter. Several values under = or != become in / not in; "contains" matches anywhere in the
	 * text.
	 *
	 * @param ignoreEmptyValues whether a row without a value is left out (else it fails)
	 */
	public void buildFilter(boolean ignoreEmptyValues) {
		// Starts over on each call, so rows added since the last build are taken in.
		qFilter = null;
		for (SimpleFilterRow row : condition.getFilterRow()) {
			// The field must exist on the entity type. The filter object's field list is not
			// consulted.
			if (FilterField.create(entityType, row.getFieldName()) == null) {
				if (ignoreUnknownFields) {
					continue;
				}
				throw new IllegalArgumentException(entityType.getName() + " has no field " + row.getFieldName());
			}
			// Looked up by id alone, not among the field's types or those added by name.
			CompareType ct = CompareType.get(row.getCompareType());
			if (ct == null) {
				throw new IllegalArgumentException("unknown compare type " + row.getCompareType());
			}
			List<Object> values = FilterCondition.values(row.getValue());
			// Only the first value is tested: [null, 5] counts as empty, while [5, null] goes
			// through.
			if (values.isEmpty() || values.get(0) == null) {
				if (ignoreEmptyValues) {
					continue;
				}
				throw new IllegalArgumentException("no value for " + row.getFieldName());
			}
			QFilter filter = toQFilter(row.getFieldName(), ct, values);
			// The first row kept starts the filter, and its logic is never read. Later rows join
			// what came before in turn, with no precedence and no brackets, so "a and b or c" is
			// (a and b) or c. A null logic means "and".
			if (qFilter == null) {
				qFilter = filter;
			} else if ("or".equalsIgnoreCase(row.getLogic())) {
				qFilter.or(filter);
			} else {
				qFilter.and(filter);
			}
		}
	}

	private static QFilter toQFilter(String field, CompareType compareType, List<Object> values) {
		String operator = compareType.getOperator();
		// Example: [1, 2] under "=" gives in (1, 2), and under any other multi operator it gives
		// not in. A single value keeps the operator.
		if (values.size() > 1 && compareType.isMulti()) {
			return new QFilter(field, "=".equals(operator) ? "in" : "not in", values);
		}
		Object value = values.get(0);
		// Under a like operator "ab" becomes "%ab%". Values beyond the first are dropped.
		return operator.endsWith("like") ? new QFilter(field, operator, "%" + value + "%")
				: new QFilter(field, operator, value);
	}

	/** The filter built, or null when no row gave one. */
	public QFilter getQFilter() {
		return qFilter;
	}
}
