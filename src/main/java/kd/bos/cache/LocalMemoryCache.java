package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache region in this JVM's memory. Items expire after the region's timeout; past its item
 * count the least recently used item goes.
 */
public class LocalMemoryCache {
	private final long timeoutMillis;
	private final Map<String, Object[]> items;

	LocalMemoryCache(CacheConfigInfo info) {
		// Seconds to milliseconds: 60 gives 60000.
		this.timeoutMillis = info.getTimeout() * 1000L;
		int max = info.getMaxItemSize();
		// Access order: every get moves an item to the newest end, so the eviction below drops the
		// least recently used item.
		this.items = new LinkedHashMap<String, Object[]>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
				// A limit of 0 or less keeps every item. A limit of 100 drops the oldest item on
				// the 101st put.
				return max > 0 && size() > max;
			}
		};
	}

	public synchronized Object get(String key) {
		Object[] item = items.get(key);
		if (item == null) {
			return null;
		}
		// An expired item is removed on read. Items never read again stay until evicted.
		if (timeoutMillis > 0 && System.currentTimeMillis() > (Long) item[1]) {
			items.remove(key);
			return null;
		}
		return item[0];
	}

	public synchronized void put(String key, Object value) {
		// Putting an existing key renews its expiry. item[1] holds the time it expires.
		items.put(key, new Object[] { value, System.currentTimeMillis() + timeoutMillis });
	}

	public synchronized void remove(String... keys) {
		for (String key : keys) {
			items.remove(key);
		}
	}
}
