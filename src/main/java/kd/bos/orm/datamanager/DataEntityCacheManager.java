package kd.bos.orm.datamanager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;

/**
 * The local cache of the business records of an entity (all types of one entity name share it), by primary key.
 * BusinessDataReader reads through it; whoever changes a record removes it. Primary keys compare as text, so
 * 1001, 1001L and "1001" name the same record.
 */
public class DataEntityCacheManager {
	/**
	 * Static and keyed by entity name: every manager of the same name shares the same maps, across
	 * threads.
	 */
	private static final Map<String, Map<String, DynamicObject>> REGIONS = new ConcurrentHashMap<>();
	private static final Map<String, Map<String, Object[]>> PK_REGIONS = new ConcurrentHashMap<>();
	private final Map<String, DynamicObject> region;
	private final Map<String, Object[]> pkRegion;

	public DataEntityCacheManager(IDataEntityType type) {
		region = REGIONS.computeIfAbsent(type.getName(), name -> new ConcurrentHashMap<>());
		pkRegion = PK_REGIONS.computeIfAbsent(type.getName(), name -> new ConcurrentHashMap<>());
	}

	/**
	 * The cached records among the primary keys, by primary key as given.
	 */
	public Map<Object, DynamicObject> get(Object[] pks) {
		Map<Object, DynamicObject> found = new LinkedHashMap<>();
		for (Object pk : pks) {
			// A missing key is left out of the answer, so its size tells how many were found.
			DynamicObject record = region.get(String.valueOf(pk));
			if (record != null) {
				found.put(pk, record);
			}
		}
		return found;
	}

	public void put(DynamicObject[] records) {
		for (DynamicObject record : records) {
			// A record whose key is already cached replaces the earlier one.
			region.put(String.valueOf(record.getPkValue()), record);
		}
	}

	public void removeByPrimaryKey(Object[] pks) {
		for (Object pk : pks) {
			region.remove(String.valueOf(pk));
		}
	}

	/**
	 * The primary keys cached for the filters (equal filters in the same order), or null when none are.
	 */
	public Object[] getCachePks(QFilter[] filters) {
		return pkRegion.get(pkKey(filters));
	}

	/**
	 * Caches the primary keys of the records that satisfy the filters.
	 */
	public void putCachePks(QFilter[] filters, Object[] pks) {
		pkRegion.put(pkKey(filters), pks);
	}

	/**
	 * Equal filters in another order give another key. A null array and an empty one share a key,
	 * and a null item reads "null".
	 */
	private static String pkKey(QFilter[] filters) {
		StringBuilder key = new StringBuilder();
		if (filters != null) {
			for (QFilter filter : filters) {
				key.append(filter == null ? "null" : filter.toSerializedString()).append(';');
			}
		}
		return key.toString();
	}
}
