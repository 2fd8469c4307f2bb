package kd.bos.cache;

/**
 * Small attributes kept in the distributed cache region "cachedata", grouped by type.
 */
public class CacheData {
	private static final String REGION = "cachedata";

	/**
	 * The attribute key of the type, or null.
	 */
	public static Object getAttribute(String type, String key) {
		// The type is looked up as a map and the key as one of its fields.
		return cache().get(type, key);
	}

	private static DistributeSessionlessCache cache() {
		// Switches to the standby node and ignores cache errors, so a missing attribute and a
		// failed read both give null.
		return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION,
				new DistributeCacheHAPolicy(true, true));
	}
}
