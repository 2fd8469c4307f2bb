package kd.bos.entity.filter;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Turns a filter condition on an entity type into a QFilter, the rows joined left to right.
 */
public class FilterBuilder {
	private final IDataEntityType entityType;
	private final FilterCondition condition;
	private final boolean ignoreUnknownFields;
	private QFilter qFilter;

	/**
	 * @param ignoreUnknownFields whether a row naming no field of the type is left out (else it fails)
	 */
	public FilterBuilder(IDataEntityType entityType, FilterCondition condition, boolean ignoreUnknownFields) {
		this.entityType = entityType;
		this.condition = condition;
		this.ignoreUnknownFields = ignoreUnknownFields;
	}

	/**
	 * Builds the filter. Several values under = or != become in / not in; "contains" matches anywhere in the
	 * text.
	 *
	 * @param ignoreEmptyValues whether a row without a value is left out (else it fails)
	 */
	public void buildFilter(boolean ignoreEmptyValues) {
		qFilter = null;
		for (SimpleFilterRow row : condition.getFilterRow()) {
			if (FilterField.create(entityType, row.getFieldName()) == null) {
				if (ignoreUnknownFields) {
					continue;
				}
				throw new IllegalArgumentException(entityType.getName() + " has no field " + row.getFieldName());
			}
			CompareType ct = CompareType.get(row.getCompareType());
			if (ct == null) {
				throw new IllegalArgumentException("unknown compare type " + row.getCompareType());
			}
			List<Object> values = row.getValue();
			if (values.isEmpty() || values.get(0) == null) {
				if (ignoreEmptyValues) {
					continue;
				}
				throw new IllegalArgumentException("no value for " + row.getFieldName());
			}
			QFilter filter = toQFilter(row.getFieldName(), ct.getOperator(), values);
			if (qFilter == null) {
				qFilter = filter;
			} else if ("or".equalsIgnoreCase(row.getLogic())) {
				qFilter.or(filter);
			} else {
				qFilter.and(filter);
			}
		}
	}

	private static QFilter toQFilter(String field, String operator, List<Object> values) {
		if (values.size() > 1 && ("=".equals(operator) || "!=".equals(operator))) {
			return new QFilter(field, "=".equals(operator) ? "in" : "not in", values);
		}
		Object value = values.get(0);
		return operator.endsWith("like") ? new QFilter(field, operator, "%" + value + "%")
				: new QFilter(field, operator, value);
	}

	/** The filter built, or null when no row gave one. */
	public QFilter getQFilter() {
		return qFilter;
	}
}
