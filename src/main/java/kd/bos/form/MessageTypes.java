package kd.bos.form;

/**
 * The kind of a message box; the value is the client's code.
 */
public enum MessageTypes {
	/**
	 * 0 is the client's code for its default box kind.
	 */
	Default(0);

	private final int value;

	MessageTypes(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
