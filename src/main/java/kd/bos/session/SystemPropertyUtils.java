package kd.bos.session;

/**
 * System settings, read from the JVM's system properties.
 */
public class SystemPropertyUtils {

	/**
	 * The setting for one tenant: "key" under "tenantId.key" when set, else "key".
	 */
	public static String getProptyByTenant(String key, String tenantId) {
		String value = tenantId == null ? null : System.getProperty(tenantId + "." + key);
		return value != null ? value : System.getProperty(key);
	}
}
