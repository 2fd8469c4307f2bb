package kd.bos.form;

/**
 * The button the user pressed in a message or confirm box; the value is the client's code, also
 * used as the key of a custom button name.
 */
public enum MessageBoxResult {
	OK(1),
	Cancel(2),
	/**
	 * Yes and No are 6 and 7, not 3 and 4; the codes are the client's.
	 */
	Yes(6),
	No(7);

	private final int value;

	MessageBoxResult(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * The result with the given client code.
	 * @throws IllegalArgumentException when no result has that code
	 */
	public static MessageBoxResult forValue(int value) {
		for (MessageBoxResult r : values()) {
			if (r.value == value) {
				return r;
			}
		}
		// A code that no constant has fails here instead of giving null.
		throw new IllegalArgumentException("unknown message box result " + value);
	}
}
