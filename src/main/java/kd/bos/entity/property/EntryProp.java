package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/**
 * An entry of an entity: its rows are of the item type.
 */
public class EntryProp extends DynamicCollectionProperty {
}
