package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Raised by a control before its click is handled; a listener may cancel the click.
 */
public class BeforeClickEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Only the last value counts: a later listener may set it back to false.
	 */
	private boolean cancel;

	public BeforeClickEvent(Object source) {
		super(source);
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
