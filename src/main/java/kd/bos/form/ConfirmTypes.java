package kd.bos.form;

/**
 * The kind of a confirm box, which sets its icon and wording on the client.
 */
public enum ConfirmTypes {
	Default(0),
	/** Asks whether to go on although unsaved changes would be lost. */
	Save(1);

	/**
	 * Callers read this number, not the ordinal, so reordering the constants leaves it unchanged.
	 */
	private final int value;

	ConfirmTypes(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
