package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A field of an entity.
 */
public class FieldProp extends DynamicProperty {
}
