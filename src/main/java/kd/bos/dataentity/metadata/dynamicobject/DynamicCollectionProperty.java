package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;

/**
 * A property that holds a collection of rows of its item type; a new data entity starts with an
 * empty collection whose parent is that entity.
 */
public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {
	private DynamicObjectType itemType;

	public DynamicCollectionProperty() {
	}

	public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
		// Made without a display name.
		super(name, null);
		this.itemType = itemType;
	}

	@Override
	public DynamicObjectType getItemType() {
		return itemType;
	}

	public DynamicObjectType getDynamicCollectionItemPropertyType() {
		return itemType;
	}

	@Override
	public Class<?> getPropertyType() {
		return DynamicObjectCollection.class;
	}

	/**
	 * Also makes the item type a child of the owning type.
	 */
	@Override
	protected void addedTo(DynamicObjectType type, int ordinal) {
		super.addedTo(type, ordinal);
		// The item type becomes a child of the owner and gets its ordinals here, before any row of
		// it is made. Later initialize calls do nothing.
		itemType.setParent(type);
		itemType.initialize();
	}

	/**
	 * A new empty collection of item rows belonging to the entity.
	 */
	public DynamicObjectCollection createCollection(DynamicObject owner) {
		// The owner becomes the collection's parent, so rows added to it take the owner as their
		// parent.
		return new DynamicObjectCollection(itemType, owner);
	}
}
