package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/**
 * An app: its id, number, name and the cloud it belongs to.
 */
public class AppInfo {
	private String id;
	private String number;
	private LocaleString name;
	/**
	 * There are no setters here; only field access, as SerializationUtils does, fills these
	 * fields.
	 */
	private String cloudId;

	public String getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public LocaleString getName() {
		return name;
	}

	public String getCloudId() {
		return cloudId;
	}
}
