package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

/**
 * A field a filter can name on an entity type: a property, or a dotted path through referenced records
 * ("customer.name"), with the compare types that suit its values.
 */
public class FilterField {
	private final String fieldName;
	private final IDataEntityProperty fieldProp;

	private FilterField(String fieldName, IDataEntityProperty fieldProp) {
		this.fieldName = fieldName;
		this.fieldProp = fieldProp;
	}

	/**
	 * The filter field of the name on the type, or null when a part of the path names no property (or passes
	 * through a property that refers to no record type).
	 */
	public static FilterField create(IDataEntityType entityType, String fieldName) {
		IDataEntityType type = entityType;
		IDataEntityProperty prop = null;
		for (String part : fieldName.split("\\.")) {
			if (type == null) {
				return null;
			}
			prop = type.getProperties().get(part);
			if (prop == null) {
				return null;
			}
			type = prop instanceof DynamicComplexProperty ? ((DynamicComplexProperty) prop).getComplexType() : null;
		}
		return new FilterField(fieldName, prop);
	}

	public String getFieldName() {
		return fieldName;
	}

	/** The property at the end of the path. */
	public IDataEntityProperty getFieldProp() {
		return fieldProp;
	}

	/**
	 * The compare types for the field's values: numbers and dates compare by order, texts and referenced records
	 * by equality and containment, booleans by equality.
	 */
	public List<CompareType> getCompareTypes() {
		Class<?> type = fieldProp.getPropertyType();
		if (type != null && (Number.class.isAssignableFrom(type) || type == BigDecimal.class
				|| Date.class.isAssignableFrom(type))) {
			return CompareType.of("67", "83", "17", "39", "15", "16");
		}
		if (type == DynamicObject.class || type == String.class) {
			return CompareType.of("67", "83", "59", "58");
		}
		return CompareType.of("67", "83");
	}
}
