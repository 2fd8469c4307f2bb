package kd.bos.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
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
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
		String pkName = type.getPrimaryKey().getName();
		List<Object> pks = new ArrayList<>();
		for (Object[] row : store().query(entityName, new String[] { pkName }, filters, null, false, -1)) {
			pks.add(row[0]);
		}
		return loadFromCache(pks.toArray(), type, true);
	}

	/**
	 * The records with the primary keys, with their referenced records whole.
	 */
	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType dt) {
		return loadFromCache(pks, dt, true);
	}

	/**
	 * The records with the primary keys, as loadFromCache gives them, in an array.
	 */
	public static DynamicObject[] load(Object[] pks, DynamicObjectType dt, boolean loadReferenceData) {
		return loadFromCache(pks, dt, loadReferenceData).values().toArray(new DynamicObject[0]);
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
		Map<Object, DynamicObject> cached = cache.get(pks);
		List<Object> missing = new ArrayList<>();
		for (Object pk : pks) {
			if (!cached.containsKey(pk)) {
				missing.add(pk);
			}
		}
		if (!missing.isEmpty()) {
			DynamicSimpleProperty pk = dt.getPrimaryKey();
			QFilter filter = new QFilter(pk.getName(), "in", missing);
			List<DynamicObject> loaded = store().load(dt.getName(), new QFilter[] { filter });
			cache.put(loaded.toArray(new DynamicObject[0]));
			cached = cache.get(pks);
		}
		Map<Object, DynamicObject> result = new LinkedHashMap<>();
		for (DynamicObject record : cached.values()) {
			result.put(record.getPkValue(), copy(record, dt, loadReferenceData));
		}
		return result;
	}

	/**
	 * A data entity of the type holding the source's values of the properties the type has.
	 */
	private static DynamicObject copy(DynamicObject source, DynamicObjectType type, boolean loadReferenceData) {
		DynamicObject target = new DynamicObject(type);
		for (IDataEntityProperty prop : type.getProperties()) {
			DynamicProperty from = source.getDataEntityType().getProperty(prop.getName());
			Object value = from == null ? null : from.getValue(source);
			if (value == null) {
				continue;
			}
			if (prop instanceof DynamicCollectionProperty) {
				DynamicObjectCollection rows = (DynamicObjectCollection) prop.getValue(target);
				DynamicObjectType itemType = ((DynamicCollectionProperty) prop).getItemType();
				for (DynamicObject row : (DynamicObjectCollection) value) {
					rows.add(copy(row, itemType, loadReferenceData));
				}
			} else if (prop instanceof DynamicComplexProperty && value instanceof DynamicObject) {
				DynamicObjectType refType = ((DynamicComplexProperty) prop).getComplexType();
				DynamicObject ref = (DynamicObject) value;
				if (loadReferenceData) {
					prop.setValue(target, copy(ref, refType, true));
				} else {
					DynamicObject key = new DynamicObject(refType);
					key.set(refType.getPrimaryKey(), ref.getPkValue());
					prop.setValue(target, loaded(key));
				}
			} else {
				prop.setValue(target, value);
			}
		}
		return loaded(target);
	}

	private static DynamicObject loaded(DynamicObject entity) {
		entity.getDataEntityState().setFromDatabase(true);
		entity.getLastDirty().clear();
		return entity;
	}

	private static BusinessDataStore store() {
		return ServiceFactory.getService(BusinessDataStore.class);
	}
}
