package kd.bos.form;

import java.util.Map;

/**
 * What the analysis (Qing) client keeps of a list's show parameter: the form parameter plus the
 * listed bill, the filter scheme, the org isolation and the list's filter.
 */
public class QingCachedListFormParameter extends QingCachedFormParameter {
	private static final long serialVersionUID = 1L;

	private final String billFormId;
	/**
	 * Set after construction, unlike the fields above; null until set.
	 */
	private String filterSchemeId;
	/**
	 * False until set.
	 */
	private boolean isolationOrg;
	/**
	 * Null until set; the list filter is optional.
	 */
	private QingCachedFilterParameter qingCachedFilterParameter;

	public QingCachedListFormParameter(String billFormId, String formId, String appId, String caption,
			Map<String, Object> customParams) {
		super(formId, appId, caption, customParams);
		// billFormId names the listed bill; formId is the list form passed on to the parent.
		this.billFormId = billFormId;
	}

	public String getBillFormId() {
		return billFormId;
	}

	public String getFilterSchemeId() {
		return filterSchemeId;
	}

	public void setFilterSchemeId(String filterSchemeId) {
		this.filterSchemeId = filterSchemeId;
	}

	public boolean isIsolationOrg() {
		return isolationOrg;
	}

	public void setIsolationOrg(boolean isolationOrg) {
		this.isolationOrg = isolationOrg;
	}

	public QingCachedFilterParameter getQingCachedFilterParameter() {
		return qingCachedFilterParameter;
	}

	public void setQingCachedFilterParameter(QingCachedFilterParameter qingCachedFilterParameter) {
		this.qingCachedFilterParameter = qingCachedFilterParameter;
	}
}
