package kd.bos.share;

/**
 * A shared link: the form and the record it opens.
 */
public class ShareInfo {
	/**
	 * Both fields are final; a ShareInfo never changes after it is built.
	 */
	private final String formId;
	private final String pkId;

	public ShareInfo(String formId, String pkId) {
		this.formId = formId;
		this.pkId = pkId;
	}

	public String getFormId() {
		return formId;
	}

	public String getPkId() {
		return pkId;
	}
}
