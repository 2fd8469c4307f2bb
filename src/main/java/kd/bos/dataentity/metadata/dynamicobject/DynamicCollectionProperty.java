package kd.bos.dataentity.metadata.dynamicobject;

/**
 * A property that holds a collection of rows of its item type.
 */
public class DynamicCollectionProperty extends DynamicProperty {
	private DynamicObjectType itemType;

	public DynamicObjectType getItemType() {
		return itemType;
	}
}
