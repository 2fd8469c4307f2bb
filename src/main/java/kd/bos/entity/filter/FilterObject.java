package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;

/**
 * A filter being built on an entity: the fields it may name (with their compare types), its rows and,
 * once built, its result.
 */
public class FilterObject {
	private final MainEntityType entityType;
	/**
	 * Keyed by field name. Adding a name again replaces its field but keeps its first place.
	 */
	private final Map<String, FilterField> fields = new LinkedHashMap<>();
	/**
	 * The same instance that a FilterBuilder made from this object fills.
	 */
	private final FilterCondition filterCondition = new FilterCondition();
	private Map<String, List<CompareType>> fieldCompareTypeMap;
	private boolean checkInput = true;
	private FilterResult filterResult;

	public FilterObject(MainEntityType entityType) {
		this.entityType = entityType;
	}

	public void addField(FilterField field) {
		fields.put(field.getFieldName(), field);
	}

	public FilterCondition getFilterCondition() {
		return filterCondition;
	}

	/**
	 * Compare types added to fields by name, looked up before the fields' own.
	 */
	public void setFieldCompareTypeMap(Map<String, List<CompareType>> fieldCompareTypeMap) {
		this.fieldCompareTypeMap = fieldCompareTypeMap;
	}

	/**
	 * Whether a row without a value fails the build (else it is described as it is).
	 */
	public void setCheckInput(boolean checkInput) {
		this.checkInput = checkInput;
	}

	/**
	 * Builds the result: one group, the text of the rows, each "caption operator values" joined by its
	 * logic and within its brackets.
	 *
	 * @param ignoreUnknownFields whether a row naming none of the object's fields is left out (else it fails)
	 */
	public void buildFilter(boolean ignoreUnknownFields) {
		StringBuilder text = new StringBuilder();
		for (SimpleFilterRow row : filterCondition.getFilterRow()) {
			FilterField field = fields.get(row.getFieldName());
			if (field == null) {
				if (ignoreUnknownFields) {
					continue;
				}
				throw new IllegalArgumentException(entityType.getName() + " has no filter field " + row.getFieldName());
			}
			CompareType compareType = FilterBuilder.getCompareType(row.getFieldName(), field, row.getCompareType(),
					fieldCompareTypeMap);
			if (compareType == null) {
				throw new IllegalArgumentException("unknown compare type " + row.getCompareType());
			}
			List<Object> values = FilterCondition.values(row.getValue());
			// Only an empty list fails. A null value passes and prints as "null", and with
			// checkInput off the row prints with nothing after the operator.
			if (checkInput && values.isEmpty()) {
				throw new IllegalArgumentException("no value for " + row.getFieldName());
			}
			if (text.length() > 0) {
				// The first row written takes no logic, and a null one reads as "and".
				text.append(' ').append(row.getLogic() == null ? "and" : row.getLogic()).append(' ');
			}
			// Example: a row on amount (">=", 100) and a row on status ("or", "=", values A and B)
			// give "<amount caption> >= 100 or <status caption> = A,B".
			text.append(row.getLeftBracket() == null ? "" : row.getLeftBracket()).append(field.getCaption()).append(' ')
					.append(compareType.getOperator()).append(' ');
			List<String> texts = new ArrayList<>(values.size());
			for (Object value : values) {
				texts.add(String.valueOf(value));
			}
			text.append(String.join(",", texts)).append(row.getRightBracket() == null ? "" : row.getRightBracket());
		}
		// Always a single group. An exception leaves the earlier result in place.
		filterResult = new FilterResult(new String[] { text.toString() });
	}

	/**
	 * The result of the last build, or null.
	 */
	public FilterResult getFilterResult() {
		return filterResult;
	}
}
