package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

/**
 * Parts of cache keys taken from the request context.
 */
public class CacheKeyUtil {

	public static String getAcctId() {
		return RequestContext.get().getAccountId();
	}
}
