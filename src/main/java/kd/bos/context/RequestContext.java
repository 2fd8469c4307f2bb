/*
 * Keeps the identity and settings of the current request in a per-thread slot: a host fills a
 * context, sets it on the serving thread, and code on that thread reads it back through get. The
 * slot is a plain ThreadLocal, so other threads do not see it, and get returns null on any thread
 * where set was never called.
 */
package kd.bos.context;

import kd.bos.lang.Lang;

/**
 * The context of the current request: who calls, for which tenant and account. The host sets it
 * for the thread that serves the request.
 */
public class RequestContext {
	private static final ThreadLocal<RequestContext> current = new ThreadLocal<>();

	private String userId;
	private String tenantId;
	private String accountId;
	private long orgId;
	/**
	 * New contexts start in zh_CN until setLang changes it.
	 */
	private Lang lang = Lang.zh_CN;
	private String traceId;
	private String globalSessionId;

	public static RequestContext get() {
		return current.get();
	}

	public static void set(RequestContext rc) {
		current.set(rc);
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public long getCurrUserId() {
		// With no user this gives 0; a user id that is not a decimal number makes Long.parseLong
		// throw NumberFormatException.
		return userId == null ? 0L : Long.parseLong(userId);
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public Lang getLang() {
		return lang;
	}

	public void setLang(Lang lang) {
		this.lang = lang;
	}

	public String getTraceId() {
		return traceId;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	public String getGlobalSessionId() {
		return globalSessionId;
	}

	public void setGlobalSessionId(String globalSessionId) {
		this.globalSessionId = globalSessionId;
	}
}
