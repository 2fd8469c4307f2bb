package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/**
 * An entry of an entity: its rows are data entities of the item type, an EntryType.
 */
public class EntryProp extends DynamicCollectionProperty {
}
