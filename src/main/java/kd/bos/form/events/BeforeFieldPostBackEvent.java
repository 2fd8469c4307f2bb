package kd.bos.form.events;

import java.util.EventObject;

/**
 * Raised by a view before a field's value posted by the client is written to the model; a listener
 * may cancel the write.
 */
public class BeforeFieldPostBackEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final String key;
	private final Object value;
	/**
	 * -1 for a header field. A sub-entry field gives its row within the parent row, e.g. rowIndex
	 * 2 under parentRowIndex 5.
	 */
	private final int rowIndex;
	private final int parentRowIndex;
	/**
	 * Starts false; setting it drops the posted value and leaves the model unchanged.
	 */
	private boolean cancel;

	public BeforeFieldPostBackEvent(Object source, String key, Object value, int rowIndex, int parentRowIndex) {
		super(source);
		this.key = key;
		this.value = value;
		this.rowIndex = rowIndex;
		this.parentRowIndex = parentRowIndex;
	}

	/**
	 * Key of the field.
	 */
	public String getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * Entry row of the field, -1 for a header field.
	 */
	public int getRowIndex() {
		return rowIndex;
	}

	/**
	 * Row of the parent entry for a sub-entry field, else -1.
	 */
	public int getParentRowIndex() {
		return parentRowIndex;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
