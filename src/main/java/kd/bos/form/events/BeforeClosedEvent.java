package kd.bos.form.events;

import java.util.EventObject;

/**
 * Raised by a view before it closes; a listener may keep it open.
 */
public class BeforeClosedEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts false, so the view closes unless a listener sets it.
	 */
	private boolean cancel;

	public BeforeClosedEvent(Object source) {
		super(source);
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
