package kd.bos.dataentity.metadata.dynamicobject;

/**
 * A property holding one data entity of its complex type (a referenced record).
 */
public class DynamicComplexProperty extends DynamicProperty {
	/**
	 * Transient, so it is not kept through Java serialization and must be set again afterwards.
	 */
	private transient DynamicObjectType complexType;

	public DynamicObjectType getComplexType() {
		return complexType;
	}

	/**
	 * The type of the value held for the given row; the same for every row here.
	 */
	public DynamicObjectType getComplexType(Object dataEntity) {
		// The row is ignored, so every row gets the one complex type.
		return getComplexType();
	}

	public DynamicObjectType getDynamicComplexPropertyType() {
		return getComplexType();
	}

	public void setComplexType(DynamicObjectType complexType) {
		this.complexType = complexType;
	}

	@Override
	public Class<?> getPropertyType() {
		return kd.bos.dataentity.entity.DynamicObject.class;
	}
}
