package kd.bos.session;

import kd.bos.context.RequestContext;

/**
 * System settings, read from the JVM's system properties.
 */
public class SystemPropertyUtils {

	/**
	 * The setting for one tenant: "key" under "tenantId.key" when set, else "key".
	 */
	public static String getProptyByTenant(String key, String tenantId) {
		// The tenant's value wins. For example, tenant "t1" and key "a" read "t1.a" first, then
		// "a".
		String value = tenantId == null ? null : System.getProperty(tenantId + "." + key);
		return value != null ? value : System.getProperty(key);
	}

	/**
	 * The setting for the tenant of the current request (see getProptyByTenant(key, tenantId)); "key" when
	 * there is no request.
	 */
	public static String getProptyByTenant(String key) {
		RequestContext rc = RequestContext.get();
		// Without a request the tenant is null, so only the plain key is read.
		return getProptyByTenant(key, rc == null ? null : rc.getTenantId());
	}
}
