package kd.bos.form.field.events;

import java.util.EventObject;

/**
 * Raised by a basedata field before it opens the chosen basedata's own form; a listener may cancel.
 */
public class BeforeF7ViewDetailEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final int row;
	private final Object pkId;
	/**
	 * Defaults to false, so the detail form opens unless some listener sets it.
	 */
	private boolean cancel;

	public BeforeF7ViewDetailEvent(Object source, int row, Object pkId) {
		super(source);
		this.row = row;
		this.pkId = pkId;
	}

	public int getRow() {
		return row;
	}

	/**
	 * Primary key of the basedata to show.
	 */
	public Object getPkId() {
		return pkId;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
