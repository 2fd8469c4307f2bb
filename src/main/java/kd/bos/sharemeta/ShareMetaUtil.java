package kd.bos.sharemeta;

/**
 * Shared metadata: with setting "bos.sharemeta.enable" on, accounts share one metadata cache
 * region per form instead of one each.
 */
public class ShareMetaUtil {

	public static boolean enableShareMeta() {
		// Boolean.getBoolean: only the property text "true", in any case, turns sharing on.
		return Boolean.getBoolean("bos.sharemeta.enable");
	}

	public static String getLocalCacheRegion(String acctId, String formId) {
		// Lowercased, so "Demo" and "demo" share a region. Account "1" and form "Demo" give
		// "1.demo", or "share.demo" when sharing is on.
		String form = formId == null ? "" : formId.toLowerCase();
		return enableShareMeta() ? "share." + form : acctId + "." + form;
	}
}
