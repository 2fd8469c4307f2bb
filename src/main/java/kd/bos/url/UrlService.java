package kd.bos.url;

import kd.bos.session.SystemPropertyUtils;

/**
 * The addresses of the platform's web servers, from the settings "domain.contextUrl" (default
 * http://localhost:8080/ierp) and "mobile.domain.contextUrl" (default: the former).
 */
public class UrlService {
	private static final String DEFAULT_CONTEXT_URL = "http://localhost:8080/ierp";

	public static String getDomainContextUrl() {
		String url = setting("domain.contextUrl");
		return trimSlash(url == null ? DEFAULT_CONTEXT_URL : url);
	}

	public static String getMobileDomainContextUrl() {
		String url = setting("mobile.domain.contextUrl");
		return url == null ? getDomainContextUrl() : trimSlash(url);
	}

	/**
	 * The address that serves the image at path after checking the user may see it.
	 */
	public static String getCheckAuthImageUrl(String path) {
		// path is appended as given, with no URL encoding.
		return getDomainContextUrl() + "/image/download.do?path=" + path;
	}

	/**
	 * The address that serves the attachment at path.
	 */
	public static String getAttachmentFullUrl(String path) {
		return getDomainContextUrl() + "/attachment/download.do?path=" + path;
	}

	/**
	 * The web socket address of the server: the context address with ws(s) for http(s).
	 */
	public static String getWebSocketPreUrl() {
		return getDomainContextUrl().replaceFirst("^http", "ws") + "/websocket";
	}

	private static String setting(String key) {
		String value = SystemPropertyUtils.getProptyByTenant(key);
		// A blank value counts as unset; a set value is trimmed.
		return value == null || value.trim().isEmpty() ? null : value.trim();
	}

	private static String trimSlash(String url) {
		// Only one slash is removed: "x//" becomes "x/".
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}
}
