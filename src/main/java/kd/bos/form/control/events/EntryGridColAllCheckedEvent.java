package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Raised by an entry grid when a check box column's "check all" is toggled; a listener may cancel
 * setting the value on every row.
 */
public class EntryGridColAllCheckedEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final String colKey;
	/**
	 * The new state: true checks the column on every row, false clears it.
	 */
	private final boolean checked;
	/**
	 * Starts false; setting it leaves every row's value unchanged.
	 */
	private boolean cancel;

	public EntryGridColAllCheckedEvent(Object source, String colKey, boolean checked) {
		super(source);
		this.colKey = colKey;
		this.checked = checked;
	}

	public String getColKey() {
		return colKey;
	}

	public boolean isChecked() {
		return checked;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
