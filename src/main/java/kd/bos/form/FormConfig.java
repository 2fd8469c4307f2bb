package kd.bos.form;

/**
 * The runtime configuration of a form.
 */
public class FormConfig {
	private String appId;
	private String entityTypeId;
	private String version;

	public String getAppId() {
		return appId;
	}

	public String getEntityTypeId() {
		return entityTypeId;
	}

	public String getVersion() {
		return version;
	}
}
