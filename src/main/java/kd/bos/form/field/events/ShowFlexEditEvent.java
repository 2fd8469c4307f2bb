package kd.bos.form.field.events;

import java.util.EventObject;

/**
 * Raised by a flex field before it shows its edit panel; a listener may cancel.
 */
public class ShowFlexEditEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final int rowIndex;
	private final String basedataKey;
	/**
	 * Defaults to false; the panel opens unless some listener sets it.
	 */
	private boolean cancel;

	/**
	 * Row index and basedata key are fixed at creation.
	 */
	public ShowFlexEditEvent(Object source, int rowIndex, String basedataKey) {
		super(source);
		this.rowIndex = rowIndex;
		this.basedataKey = basedataKey;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	/**
	 * Key of the basedata field the flex field hangs on.
	 */
	public String getBasedataKey() {
		return basedataKey;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
