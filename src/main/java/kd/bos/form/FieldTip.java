package kd.bos.form;

import java.io.Serializable;

/**
 * A tip shown next to a field on the client (for example a validation error). A tip with success
 * set clears the field's earlier tip instead.
 */
public class FieldTip implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * How a field tip is shown.
	 */
	public enum FieldTipsLevel {
		Error, Warning, Info
	}

	private final FieldTipsLevel level;
	private final String fieldKey;
	private final String tip;
	/**
	 * success is the only field that can change, and it is false unless set, so a new tip is shown
	 * at its level.
	 */
	private boolean success;

	public FieldTip(FieldTipsLevel level, String fieldKey, String tip) {
		this.level = level;
		this.fieldKey = fieldKey;
		this.tip = tip;
	}

	public FieldTipsLevel getLevel() {
		return level;
	}

	public String getFieldKey() {
		return fieldKey;
	}

	public String getTip() {
		return tip;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}
}
