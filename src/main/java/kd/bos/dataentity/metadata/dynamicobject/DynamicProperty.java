package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.privacy.PrivacyPolicy;

/**
 * A property of a dynamic object type; a dynamic object keeps its value at the property's ordinal.
 * The owning type and the ordinal are set when the type takes the property in.
 */
public class DynamicProperty implements IDataEntityProperty {
	private String name;
	private LocaleString displayName;
	/** How the value is masked when shown; null for a field that is not private. */
	private PrivacyPolicy privacy;
	/** Whether the value is not stored in the database. */
	private boolean dbIgnore;
	private transient IDataEntityType parent;
	/**
	 * -1 until a type takes the property in. Setting a value before then throws in the storage.
	 */
	private transient int ordinal = -1;

	public DynamicProperty() {
	}

	public DynamicProperty(String name, LocaleString displayName) {
		this.name = name;
		this.displayName = displayName;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public LocaleString getDisplayName() {
		return displayName;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	@Override
	public int getOrdinal() {
		return ordinal;
	}

	@Override
	public Class<?> getPropertyType() {
		return Object.class;
	}

	public boolean isDbIgnore() {
		return dbIgnore;
	}

	public PrivacyPolicy getPrivacy() {
		return privacy;
	}

	/**
	 * Called by the type that takes this property in at the given position.
	 */
	protected void addedTo(DynamicObjectType type, int ordinal) {
		// Replaces any earlier owner and ordinal. Called by the type's initialize and
		// registerProperty.
		this.parent = type;
		this.ordinal = ordinal;
	}

	@Override
	public Object getValue(Object dataEntity) {
		// The entity must be a DynamicObject, or a ClassCastException is thrown.
		return ((DynamicObject) dataEntity).getDataStorage().getLocalValue(this);
	}

	/**
	 * Dynamic properties apply no rule on reading, so this is the same as getValue.
	 */
	@Override
	public Object getValueFast(Object dataEntity) {
		return getValue(dataEntity);
	}

	/**
	 * Keeps the value and marks the property changed in the entity's state.
	 */
	@Override
	public void setValue(Object dataEntity, Object value) {
		DynamicObject entity = (DynamicObject) dataEntity;
		entity.getDataStorage().setLocalValue(this, value);
		// Marked dirty on every set, even when the value does not change.
		entity.getDataEntityState().getLastDirty().set(ordinal);
	}

	/**
	 * The value a new data entity starts with.
	 */
	public Object getDefaultValue() {
		// Collection properties never use this; the entity constructor gives them an empty
		// collection instead.
		return null;
	}

	@Override
	public String toString() {
		return name;
	}
}
