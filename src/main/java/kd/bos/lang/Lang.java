package kd.bos.lang;

import kd.bos.context.RequestContext;

/**
 * Languages of the platform; the current one is the request context's.
 */
public enum Lang {
	zh_CN, zh_TW, en_US;

	public static Lang get() {
		RequestContext rc = RequestContext.get();
		// With no request context, or one without a language, the language falls back to zh_CN.
		return rc == null || rc.getLang() == null ? zh_CN : rc.getLang();
	}
}
