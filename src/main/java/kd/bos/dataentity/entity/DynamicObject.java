package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.BitSet;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * A data entity whose properties are described by its dynamic object type. Values are read and set
 * through the type's properties, by name or property; an entry row's parent is the entity whose
 * entry holds it.
 */
public class DynamicObject {
	private final DynamicObjectType type;
	private final DataStorage storage;
	private final DataEntityState state = new DataEntityState();
	private transient Object parent;

	/**
	 * A new entity: simple properties hold their default values, collections are empty.
	 */
	public DynamicObject(DynamicObjectType type) {
		// Initialize comes first because it gives each property its ordinal. Sizing the storage
		// and writing the defaults below rely on that, and an unassigned ordinal of -1 makes
		// setLocalValue throw.
		type.initialize();
		this.type = type;
		this.storage = new DataStorage(type.getProperties().size());
		for (IDataEntityProperty prop : type.getProperties()) {
			// Checked before DynamicProperty, since a collection property is one too.
			if (prop instanceof DynamicCollectionProperty) {
				// Writes to the storage directly, so starting values are not marked dirty.
				storage.setLocalValue(prop, ((DynamicCollectionProperty) prop).createCollection(this));
			} else if (prop instanceof DynamicProperty) {
				storage.setLocalValue(prop, ((DynamicProperty) prop).getDefaultValue());
			}
		}
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DataStorage getDataStorage() {
		return storage;
	}

	public DataEntityState getDataEntityState() {
		return state;
	}

	/**
	 * The ordinals of the properties set since the changes were last kept.
	 */
	public BitSet getLastDirty() {
		return state.getLastDirty();
	}

	/**
	 * The entity that holds this one in an entry, or null.
	 */
	public Object getParent() {
		return parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}

	public boolean containsProperty(String name) {
		return type.getProperty(name) != null;
	}

	public Object get(String name) {
		return property(name).getValue(this);
	}

	public Object get(IDataEntityProperty prop) {
		return prop.getValue(this);
	}

	public void set(String name, Object value) {
		property(name).setValue(this, value);
	}

	public void set(IDataEntityProperty prop, Object value) {
		prop.setValue(this, value);
	}

	/**
	 * The value of the primary key property, or null when the type has none.
	 */
	public Object getPkValue() {
		DynamicSimpleProperty pk = type.getPrimaryKey();
		return pk == null ? null : pk.getValue(this);
	}

	/**
	 * The value as text (a multi-language text in the current language), or null.
	 */
	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	/**
	 * The value as an int; 0 for null.
	 */
	public int getInt(String name) {
		Object value = get(name);
		if (value == null) {
			return 0;
		}
		// A Number is truncated (2.7 gives 2). Text is trimmed and parsed, and non-numeric text
		// throws NumberFormatException.
		return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
	}

	/**
	 * The value as a long; 0 for null.
	 */
	public long getLong(String name) {
		Object value = get(name);
		if (value == null) {
			return 0L;
		}
		// Same rules as getInt: numbers are truncated, trimmed text is parsed.
		return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
	}

	/**
	 * The value as a decimal, or null.
	 */
	public BigDecimal getBigDecimal(String name) {
		Object value = get(name);
		if (value == null || value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		// Built from the text form, so a Double 0.1 becomes exactly 0.1. Blank or non-numeric text
		// throws.
		return new BigDecimal(value.toString().trim());
	}

	/**
	 * The value as a boolean; false for null, true for "true" or "1".
	 */
	public boolean getBoolean(String name) {
		Object value = get(name);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		// "true" in any case, or "1", is true. "0", "yes" and every other text are false.
		return value != null && ("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
	}

	public Date getDate(String name) {
		// A value that is not a Date throws ClassCastException; text is not parsed.
		return (Date) get(name);
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	private DynamicProperty property(String name) {
		DynamicProperty prop = type.getProperty(name);
		if (prop == null) {
			// Fails with the entity and property names rather than a NullPointerException further
			// on.
			throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
		}
		return prop;
	}

	@Override
	public String toString() {
		// Shows "null" in the brackets when the type has no primary key or the key is unset.
		return type.getName() + "[" + getPkValue() + "]";
	}
}
