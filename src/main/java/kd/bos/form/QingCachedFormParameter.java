package kd.bos.form;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * What the analysis (Qing) client keeps of a form's show parameter to open the form again: its
 * id, app, caption and custom parameters.
 */
public class QingCachedFormParameter implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String formId;
	private final String appId;
	private final String caption;
	private final Map<String, Object> customParams;

	public QingCachedFormParameter(String formId, String appId, String caption, Map<String, Object> customParams) {
		this.formId = formId;
		this.appId = appId;
		this.caption = caption;
		// A copy, so later changes to the caller's map do not reach it; null becomes an empty map.
		this.customParams = customParams == null ? new HashMap<>() : new HashMap<>(customParams);
	}

	public String getFormId() {
		return formId;
	}

	public String getAppId() {
		return appId;
	}

	public String getCaption() {
		return caption;
	}

	/**
	 * Returns the kept map itself, not a copy.
	 */
	public Map<String, Object> getCustomParams() {
		return customParams;
	}
}
