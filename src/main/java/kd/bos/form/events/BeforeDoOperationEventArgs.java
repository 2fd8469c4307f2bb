package kd.bos.form.events;

import java.util.EventObject;

/**
 * Raised before a form operation runs; a listener may cancel the operation. The source is the operation.
 */
public class BeforeDoOperationEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts false; the operation runs unless a listener sets it to true.
	 */
	private boolean cancel;

	public BeforeDoOperationEventArgs(Object source) {
		super(source);
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
