package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Raised by a control when it has been clicked; the source is the control.
 */
public class ClickEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries nothing beyond its source; Control.click passes the control itself.
	 */
	public ClickEvent(Object source) {
		super(source);
	}
}
