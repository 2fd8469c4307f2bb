package kd.bos.form;

/**
 * The buttons of a message or confirm box; the value is the client's code.
 */
public enum MessageBoxOptions {
	/** No button choice: the client shows its default box. */
	None(0),
	OK(1),
	OKCancel(2),
	YesNo(3),
	/** A box that can be minimized (used by the global confirm). */
	Minimize(4);

	private final int value;

	MessageBoxOptions(int value) {
		this.value = value;
	}

	/**
	 * The code the client reads; changing a constant's value changes what the client shows.
	 */
	public int getValue() {
		return value;
	}
}
