package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The type of a business entity: a bill, a base data, or one of their entries.
 */
public class EntityType extends DynamicObjectType {

	public EntityType() {
	}

	public EntityType(String name) {
		super(name);
	}

	/**
	 * The fields of this type (entries left out), by name.
	 */
	public Map<String, IDataEntityProperty> getFields() {
		// Keeps property order. Entries (collection properties) are left out, and their fields are
		// not reached.
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		for (IDataEntityProperty prop : getProperties()) {
			if (!(prop instanceof DynamicCollectionProperty)) {
				fields.put(prop.getName(), prop);
			}
		}
		return fields;
	}

	/**
	 * The property with the name (any case) in this type or, failing that, in its entries and
	 * their sub-entries; null when there is none.
	 */
	public IDataEntityProperty findProperty(String name) {
		// The header is tried first, so a header property wins over an entry property of the same
		// name.
		IDataEntityProperty prop = getProperties().get(name);
		if (prop != null) {
			return prop;
		}
		// Depth-first in property order: the first entry, then its sub-entries, holding the name
		// wins.
		for (IDataEntityProperty p : getProperties()) {
			if (p instanceof DynamicCollectionProperty
					&& ((DynamicCollectionProperty) p).getItemType() instanceof EntityType) {
				prop = ((EntityType) ((DynamicCollectionProperty) p).getItemType()).findProperty(name);
				if (prop != null) {
					return prop;
				}
			}
		}
		return null;
	}
}
