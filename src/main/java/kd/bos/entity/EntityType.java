package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The type of a business entity.
 */
public class EntityType extends DynamicObjectType {
}
