package kd.bos.service.lookup;

import kd.bos.service.ServiceFactory;
import kd.bos.session.SystemPropertyUtils;

/**
 * Finds the app that hosts an app's services, and the client of a service on it.
 */
public class ServiceLookup {
	/** The platform's own app, which hosts the services of an app that is not named. */
	public static final String BOS_APP = "bos";

	/**
	 * The app deployed to serve appId: the setting "service.appid.&lt;appId&gt;" when set, else
	 * appId itself (BOS_APP when appId is blank).
	 */
	public static String getServiceAppId(String appId) {
		// Whitespace-only counts as blank, so null, "" and "  " all give BOS_APP without reading
		// any setting.
		if (appId == null || appId.trim().isEmpty()) {
			return BOS_APP;
		}
		String mapped = SystemPropertyUtils.getProptyByTenant("service.appid." + appId);
		// A blank setting counts as unset and a set one is trimmed. For example, with
		// service.appid.demo unset, "demo" maps to "demo".
		return mapped == null || mapped.trim().isEmpty() ? appId : mapped.trim();
	}

	/**
	 * The client of the service type on the server of serviceAppId. All apps of this build run in
	 * one server, so every app gets the one implementation that ServiceFactory finds.
	 */
	public static <T> T lookup(Class<T> type, String serviceAppId) {
		// serviceAppId is only checked, never used to pick a server: every non-blank value yields
		// the same instance.
		if (serviceAppId == null || serviceAppId.trim().isEmpty()) {
			throw new IllegalArgumentException("no app to look up " + type.getName() + " on");
		}
		return ServiceFactory.getService(type);
	}
}
