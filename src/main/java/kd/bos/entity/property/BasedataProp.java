package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A field that refers to a base data record, whose type is its complex type.
 */
public class BasedataProp extends DynamicProperty {
	private DynamicObjectType complexType;

	public DynamicObjectType getComplexType() {
		return complexType;
	}
}
