package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

/**
 * Parts of cache keys taken from the request context.
 */
public class CacheKeyUtil {

	/**
	 * How long, in seconds, a page's cache lives; setting "bos.pagecache.timeout", 7200 by default.
	 */
	public static int getPageCacheKeyTimeout() {
		// Read on every call; a missing or non-integer value gives 7200 (two hours).
		return Integer.getInteger("bos.pagecache.timeout", 7200);
	}

	public static String getAcctId() {
		return RequestContext.get().getAccountId();
	}
}
