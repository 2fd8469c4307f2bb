package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out cache regions by name.
 */
public class CacheFactory {
	private static final CacheFactory common = new CacheFactory();

	private final Map<String, LocalMemoryCache> localCaches = new ConcurrentHashMap<>();

	public static CacheFactory getCommonCacheFactory() {
		return common;
	}

	/**
	 * The local memory cache of a region and type, made with the settings on first use.
	 */
	public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo info) {
		return localCaches.computeIfAbsent(region + "/" + type, k -> new LocalMemoryCache(info));
	}
}
