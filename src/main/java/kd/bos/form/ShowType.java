package kd.bos.form;

/**
 * Where the client shows a form; the value is the client's code.
 */
public enum ShowType {
	/** A new tab of the main page. */
	MainNewTabPage(0),
	/** A new tab of the parent's tab control. */
	NewTabPage(1),
	/** A modal dialog over the parent. */
	Modal(2),
	/** A floating panel. */
	Floating(3),
	/** A new browser window; the form becomes a root page. */
	NewWindow(4),
	/** An iframe; the form becomes a root page. */
	IFrame(5),
	/** Inside a container control of the parent (OpenStyle's target key). */
	InContainer(6),
	/** In place of the current form. */
	InCurrentForm(7),
	/** In place of the home page. */
	ReplaceHomePage(8);

	/**
	 * The client reads this code, not the ordinal; OpenStyle.getConfig sends getValue().
	 */
	private final int value;

	ShowType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
