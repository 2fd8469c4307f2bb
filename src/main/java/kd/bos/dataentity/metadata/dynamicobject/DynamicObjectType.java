package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * The type of dynamic data entities, described by metadata: a name and properties in order.
 * Properties read from metadata are taken in by {@link #initialize()}, which happens once, before
 * the first data entity of the type is made.
 */
public class DynamicObjectType implements IDataEntityType {
	private String name;
	private LocaleString displayName;
	private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
	private transient IDataEntityType parent;
	/**
	 * Transient, so a deserialized type starts uninitialized and takes its properties in again.
	 */
	private transient boolean initialized;

	public DynamicObjectType() {
	}

	public DynamicObjectType(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public LocaleString getDisplayName() {
		return displayName;
	}

	public void setDisplayName(LocaleString displayName) {
		this.displayName = displayName;
	}

	@Override
	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	/**
	 * The property of this type with the name (any case), or null.
	 */
	public DynamicProperty getProperty(String name) {
		IDataEntityProperty prop = properties.get(name);
		// A property of another class under the name also yields null.
		return prop instanceof DynamicProperty ? (DynamicProperty) prop : null;
	}

	/**
	 * The property holding the primary key, or null when the type has none.
	 */
	public DynamicSimpleProperty getPrimaryKey() {
		// A linear scan on each call; the first simple property flagged as the key wins.
		for (IDataEntityProperty prop : properties) {
			if (prop instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) prop).isPrimaryKey()) {
				return (DynamicSimpleProperty) prop;
			}
		}
		return null;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	public void setParent(IDataEntityType parent) {
		this.parent = parent;
	}

	/**
	 * Adds a property at the end of this type's properties.
	 */
	public void registerProperty(DynamicProperty prop) {
		properties.add(prop);
		// The ordinal is the new last index: the third property gets 2.
		prop.addedTo(this, properties.size() - 1);
	}

	/**
	 * Takes in the properties this type was read with (their owner and ordinal); a property may
	 * add properties of its own on the way. Only the first call does anything.
	 */
	public void initialize() {
		if (initialized) {
			return;
		}
		// Set before the loop, so a nested call made during the loop returns at once.
		initialized = true;
		// An indexed loop with the size read again on each pass. Properties added along the way
		// are reached too, and no ConcurrentModificationException arises.
		for (int i = 0; i < properties.size(); i++) {
			IDataEntityProperty prop = properties.get(i);
			// Properties of other classes get no owner or ordinal.
			if (prop instanceof DynamicProperty) {
				((DynamicProperty) prop).addedTo(this, i);
			}
		}
	}

	/**
	 * A new data entity of this type.
	 */
	public Object createInstance() {
		return new DynamicObject(this);
	}

	@Override
	public String toString() {
		return name;
	}
}
