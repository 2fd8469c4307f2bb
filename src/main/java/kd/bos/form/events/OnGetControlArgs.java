package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.control.Control;

/**
 * Raised by a view when it looks up a control by key, so a plugin can supply the control (one
 * created at run time, say). The source is the view.
 */
public class OnGetControlArgs extends EventObject {
	private static final long serialVersionUID = 1L;

	private final String key;
	/**
	 * Not final, unlike the key, so a plugin can replace the control the view passed in.
	 */
	private Control control;

	public OnGetControlArgs(Object source, String key, Control control) {
		super(source);
		this.key = key;
		this.control = control;
	}

	public String getKey() {
		return key;
	}

	/**
	 * The control found so far, or null; a plugin may replace it.
	 */
	public Control getControl() {
		return control;
	}

	/**
	 * Null clears the control.
	 */
	public void setControl(Control control) {
		this.control = control;
	}
}
