package kd.bos.cache;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out cache regions by name.
 */
public class CacheFactory {
	private static final CacheFactory common = new CacheFactory();

	private final Map<String, LocalMemoryCache> localCaches = new ConcurrentHashMap<>();
	private final Map<String, DistributeSessionlessCache> distributeCaches = new ConcurrentHashMap<>();

	public static CacheFactory getCommonCacheFactory() {
		return common;
	}

	/**
	 * The local memory cache of a region and type, made with the settings on first use.
	 */
	public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo info) {
		// Settings count only on the first call for a region and type. Later calls get that cache
		// whatever info they pass.
		return localCaches.computeIfAbsent(region + "/" + type, k -> new LocalMemoryCache(info));
	}

	/**
	 * The client of a region of the distributed cache server (null: the default region), made on
	 * first use by the DistributeSessionlessCache implementation that ServiceLoader finds. The
	 * in-memory stand-in of this build has no node to fail, so the policy changes nothing there.
	 */
	public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
		// Clients are kept per region, with null sharing the "" entry. Once made, a region's
		// client is reused whatever policy is passed.
		return distributeCaches.computeIfAbsent(region == null ? "" : region, r -> {
			Iterator<DistributeSessionlessCache> it = ServiceLoader.load(DistributeSessionlessCache.class).iterator();
			// Fails on each call until a provider is on the class path, since computeIfAbsent
			// stores no failed result.
			if (!it.hasNext()) {
				throw new IllegalStateException("no implementation of " + DistributeSessionlessCache.class.getName());
			}
			// When several providers are listed, the first one found is used.
			return it.next();
		});
	}
}
