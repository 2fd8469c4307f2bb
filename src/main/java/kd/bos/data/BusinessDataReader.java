package kd.bos.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.TypeChange;
import kd.bos.orm.BusinessDataStore;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;

/**
 * Reads business records by primary key through the local cache (DataEntityCacheManager), loading from the
 * business data store what the cache lacks. Each call gives its own copies of the records.
 */
public class BusinessDataReader {

	/**
	 * The records of the entity that satisfy every filter, by primary key in stored order.
	 */
	public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
		return loadFromCache(EntityMetadataCache.getDataEntityType(entityName), filters);
	}

	/**
	 * The records of the type's entity that satisfy every filter, as data entities of the type, by primary key.
	 */
	public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType dt, QFilter[] filters) {
		List<Object> pks = new ArrayList<>();
		// Only the primary keys are queried. The records themselves come through the cache below.
		for (Object[] row : store().query(dt.getName(), new String[] { dt.getPrimaryKey().getName() }, filters, null,
				false, -1)) {
			pks.add(row[0]);
		}
		return loadFromCache(pks.toArray(), dt, true);
	}

	/**
	 * The records with the primary keys (those that exist), by their primary key in the order asked, as data
	 * entities of the type: the entity's type or one with part of its properties (the type's name is the
	 * entity's).
	 *
	 * @param loadReferenceData whether referenced records come whole; if not, they hold their primary key only
	 */
	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType dt,
			boolean loadReferenceData) {
		DataEntityCacheManager cache = new DataEntityCacheManager(dt);
		// Holds only the keys the cache has. Keys absent from both the cache and the store are
		// left out of the result.
		Map<Object, DynamicObject> cached = cache.get(pks);
		List<Object> missing = new ArrayList<>();
		for (Object pk : pks) {
			if (!cached.containsKey(pk)) {
				missing.add(pk);
			}
		}
		if (!missing.isEmpty()) {
			DynamicSimpleProperty pk = dt.getPrimaryKey();
			// All missing keys are loaded in one "in" query and cached, then read again from the
			// cache so every record comes from one place.
			QFilter filter = new QFilter(pk.getName(), "in", missing);
			List<DynamicObject> loaded = store().load(dt.getName(), new QFilter[] { filter });
			cache.put(loaded.toArray(new DynamicObject[0]));
			cached = cache.get(pks);
		}
		Map<Object, DynamicObject> result = new LinkedHashMap<>();
		for (DynamicObject record : cached.values()) {
			// Each result is a new data entity built from the type, not the cached object.
			// Duplicate keys collapse into one entry.
			result.put(record.getPkValue(), copy(record, dt, loadReferenceData));
		}
		return result;
	}

	/**
	 * The records with the primary keys, referenced records whole.
	 */
	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType dt) {
		return loadFromCache(pks, dt, true);
	}

	/**
	 * The records with the primary keys (those that exist) read from the business data store, not the cache, in
	 * the order asked, as data entities of the type.
	 *
	 * @param loadReferenceData whether referenced records come whole; if not, they hold their primary key only
	 */
	public static DynamicObject[] load(Object[] pks, DynamicObjectType dt, boolean loadReferenceData) {
		QFilter filter = new QFilter(dt.getPrimaryKey().getName(), "in", Arrays.asList(pks));
		// Keyed by the records' own key values, so a key of another Java type (Integer 5 against
		// Long 5) does not match.
		Map<Object, DynamicObject> found = new HashMap<>();
		for (DynamicObject record : store().load(dt.getName(), new QFilter[] { filter })) {
			found.put(record.getPkValue(), copy(record, dt, loadReferenceData));
		}
		List<DynamicObject> records = new ArrayList<>();
		for (Object pk : pks) {
			// The result follows the order asked and skips keys with no record. A key asked twice
			// gives the same object twice.
			if (found.containsKey(pk)) {
				records.add(found.get(pk));
			}
		}
		return records.toArray(new DynamicObject[0]);
	}

	/**
	 * The record with the primary key read from the business data store; null when there is none.
	 */
	public static DynamicObject loadSingle(Object pk, DynamicObjectType dt, boolean loadReferenceData) {
		DynamicObject[] records = load(new Object[] { pk }, dt, loadReferenceData);
		// Only the first record counts.
		return records.length == 0 ? null : records[0];
	}

	/**
	 * The record of the entity with the primary key, holding the selected fields (comma-separated) and the key;
	 * null when there is none.
	 */
	public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
		Set<String> fields = new HashSet<>();
		for (String field : selectProperties.split(",")) {
			// Names are trimmed, so "name, number" gives {"name", "number"}.
			fields.add(field.trim());
		}
		DynamicObjectType type = EntityMetadataCache.getSubDataEntityType(entityName, fields);
		// The key is passed through TypeChange.getRealPk for the sub type before the lookup, since
		// load matches keys by equals.
		return loadSingle(TypeChange.getRealPk(type, pk), type, true);
	}

	/**
	 * A data entity of the type holding the source's values of the properties the type has.
	 */
	private static DynamicObject copy(DynamicObject source, DynamicObjectType type, boolean loadReferenceData) {
		DynamicObject target = new DynamicObject(type);
		for (IDataEntityProperty prop : type.getProperties()) {
			// A property the source type lacks, or holds null, is left at the target's default.
			DynamicProperty from = source.getDataEntityType().getProperty(prop.getName());
			Object value = from == null ? null : from.getValue(source);
			if (value == null) {
				continue;
			}
			if (prop instanceof DynamicCollectionProperty) {
				DynamicObjectCollection rows = (DynamicObjectCollection) prop.getValue(target);
				DynamicObjectType itemType = ((DynamicCollectionProperty) prop).getItemType();
				// Entry rows are copied one by one with the entry's item type, and references
				// inside them follow the same rule.
				for (DynamicObject row : (DynamicObjectCollection) value) {
					rows.add(copy(row, itemType, loadReferenceData));
				}
			} else if (prop instanceof DynamicComplexProperty && value instanceof DynamicObject) {
				DynamicObjectType refType = ((DynamicComplexProperty) prop).getComplexType();
				DynamicObject ref = (DynamicObject) value;
				if (loadReferenceData) {
					prop.setValue(target, copy(ref, refType, true));
				} else {
					// Key-only reference: a new entity of the reference type holding just the
					// primary key.
					DynamicObject key = new DynamicObject(refType);
					key.set(refType.getPrimaryKey(), ref.getPkValue());
					prop.setValue(target, loaded(key));
				}
			} else {
				// Values that are not entries or referenced entities, including a complex value
				// that is not a DynamicObject, are set as they are.
				prop.setValue(target, value);
			}
		}
		return loaded(target);
	}

	private static DynamicObject loaded(DynamicObject entity) {
		// Applied to every copy and key-only reference, so none of them carries the dirty marks
		// left by building it.
		entity.getDataEntityState().setFromDatabase(true);
		entity.getLastDirty().clear();
		return entity;
	}

	private static BusinessDataStore store() {
		return ServiceFactory.getService(BusinessDataStore.class);
	}
}
