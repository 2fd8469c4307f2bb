/*
 * Names whose application parameters are meant, by app id, organization, view type and account
 * book, each set separately.
 */
package kd.bos.entity.param;

/**
 * The key of an application's parameters: application, organization, view type and account book.
 */
public class AppParam {
	private String appId;
	/**
	 * orgId and actBookId stay 0 and the strings stay null until set.
	 */
	private long orgId;
	private String viewType;
	private long actBookId;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public String getViewType() {
		return viewType;
	}

	public void setViewType(String viewType) {
		this.viewType = viewType;
	}

	public long getActBookId() {
		return actBookId;
	}

	public void setActBookId(long actBookId) {
		this.actBookId = actBookId;
	}
}
