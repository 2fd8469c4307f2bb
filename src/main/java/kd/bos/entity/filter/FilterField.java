package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.IFieldHandle;

/**
 * A field a filter can name on an entity type: a property, or a dotted path through referenced records
 * ("customer.name"), with the compare types that suit its values.
 */
public class FilterField {
	private final String fieldName;
	private final IDataEntityProperty fieldProp;
	/**
	 * The first property on the path, a property of the entity itself.
	 */
	private IDataEntityProperty srcFieldProp;
	/**
	 * The last property on the path whose type is complex. This is the final property itself when
	 * the path ends on a reference.
	 */
	private IDataEntityProperty latestParent;
	private String refPropKey;
	private List<CompareType> compareTypes;
	private String compareGroupID;

	private FilterField(String fieldName, IDataEntityProperty fieldProp) {
		this.fieldName = fieldName;
		this.fieldProp = fieldProp;
	}

	/**
	 * The filter field of the name on the type, or null when a part of the path names no property (or passes
	 * through a property that refers to no record type).
	 */
	public static FilterField create(IDataEntityType entityType, String fieldName) {
		// Example: "customer.name" finds customer, moves into its record type, then finds name
		// there; name's type is not complex, so type ends null.
		IDataEntityType type = entityType;
		IDataEntityProperty prop = null;
		IDataEntityProperty src = null;
		IDataEntityProperty parent = null;
		String[] parts = fieldName.split("\\.");
		for (String part : parts) {
			// A part after a non-complex property, as in "amount.x", finds no type to look in.
			if (type == null) {
				return null;
			}
			prop = type.getProperties().get(part);
			if (prop == null) {
				return null;
			}
			src = src == null ? prop : src;
			type = prop instanceof DynamicComplexProperty ? ((DynamicComplexProperty) prop).getComplexType() : null;
			if (type != null) {
				parent = prop;
			}
		}
		FilterField field = new FilterField(fieldName, prop);
		field.srcFieldProp = src;
		field.latestParent = parent;
		// "customer" ends inside a record type and gives that type's primary key name.
		// "customer.name" gives "name", and a plain "amount" passes no reference and gives null.
		// The cast expects the complex type to be a DynamicObjectType.
		field.refPropKey = type != null ? ((DynamicObjectType) type).getPrimaryKey().getName()
				: parent != null ? parts[parts.length - 1] : null;
		return field;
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
		// Types set with setCompareTypes win. The derived list is built anew on each call.
		if (compareTypes != null) {
			return compareTypes;
		}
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

	public void setCompareTypes(List<CompareType> compareTypes) {
		this.compareTypes = compareTypes;
	}

	/**
	 * The compare type of the id among the field's, or null.
	 */
	public CompareType getCompareType(String compareTypeId) {
		return CompareType.find(getCompareTypes(), compareTypeId);
	}

	/**
	 * The groups of compare types the field offers, comma-separated: "1" order (numbers, dates), "0"
	 * equality and containment (texts, records), "2" equality only.
	 */
	public String getCompareGroupID() {
		if (compareGroupID == null) {
			List<CompareType> types = getCompareTypes();
			// A group that was set wins. Otherwise a list holding the type with id "17" is group
			// "1", else one holding id "59" is group "0", else "2".
			return types.contains(CompareType.get("17")) ? "1" : types.contains(CompareType.get("59")) ? "0" : "2";
		}
		return compareGroupID;
	}

	public void setCompareGroupID(String compareGroupID) {
		this.compareGroupID = compareGroupID;
	}

	/**
	 * The property of the entity itself the path starts at.
	 */
	public IDataEntityProperty getSrcFieldProp() {
		return srcFieldProp;
	}

	/**
	 * The last property on the path that refers to records (a basedata or referenced-bill field),
	 * or null when the path passes none.
	 */
	public IDataEntityProperty getLatestParent() {
		return latestParent;
	}

	/**
	 * The property of the referenced record the field names ("name" of "customer.name"); its
	 * primary key when the field is the reference itself.
	 */
	public String getRefPropKey() {
		return refPropKey;
	}

	/**
	 * The caption: the name of the entity's property the path starts at.
	 */
	public LocaleString getCaption() {
		// For "customer.name" this is the caption of customer.
		return srcFieldProp.getDisplayName();
	}

	/**
	 * The kind of input the client shows for the value: the referring property's, else the field's.
	 */
	public String getFilterControlType() {
		IDataEntityProperty prop = latestParent != null ? latestParent : fieldProp;
		// A property that is not an IFieldHandle gets "text".
		return prop instanceof IFieldHandle ? ((IFieldHandle) prop).getFilterControlType() : "text";
	}
}
