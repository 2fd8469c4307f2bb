// Stand-in for the distributed cache server: one region kept in an in-memory map.
package kd.bos.cache;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A region of the distributed cache in this JVM's memory: keys to values, or to maps of fields
 * (types).
 */
public class LocalDistributeSessionlessCache implements DistributeSessionlessCache {
	private final Map<String, Object> items = new ConcurrentHashMap<>();
	private final Map<String, Set<String>> typeKeys = new ConcurrentHashMap<>();

	@Override
	public Object get(String key) {
		return items.get(key);
	}

	@Override
	public Object get(String type, String field) {
		Object map = items.get(type);
		return map instanceof Map ? ((Map<?, ?>) map).get(field) : null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void put(String type, String field, String value) {
		Object map = items.compute(type, (k, old) -> old instanceof Map ? old : new ConcurrentHashMap<String, String>());
		((Map<String, String>) map).put(field, value);
	}

	@Override
	public void remove(String... keys) {
		for (String key : keys) {
			items.remove(key);
		}
	}

	/**
	 * Sets the value of the key; the stand-in keeps it until it is removed, whatever the timeout.
	 */
	@Override
	public void put(String type, String key, String value, int timeout) {
		items.put(key, value);
		typeKeys.computeIfAbsent(type, k -> ConcurrentHashMap.newKeySet()).add(key);
	}

	@Override
	public void removeType(String type) {
		Set<String> keys = typeKeys.remove(type);
		if (keys != null) {
			keys.forEach(items::remove);
		}
	}
}
