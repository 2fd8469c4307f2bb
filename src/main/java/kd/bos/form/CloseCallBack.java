package kd.bos.form;

import java.io.Serializable;

/**
 * Who is called back when a child form closes: a plugin (by class name) or a control (by key),
 * with the action id that tells the callbacks apart.
 */
public class CloseCallBack implements Serializable {
	private static final long serialVersionUID = 1L;

	private String className;
	private String actionId;
	private String controlKey;

	/**
	 * Used for a control callback, where only the control key is set, and for reading back.
	 */
	public CloseCallBack() {
	}

	public CloseCallBack(String className, String actionId) {
		this.className = className;
		this.actionId = actionId;
	}

	public String getClassName() {
		return className;
	}

	public String getActionId() {
		return actionId;
	}

	/**
	 * The action id can be changed after construction, for plugin and control callbacks alike.
	 */
	public void setActionId(String actionId) {
		this.actionId = actionId;
	}

	/** The key of the control (an ICloseCallBack) called back; null when a plugin is. */
	public String getControlKey() {
		return controlKey;
	}

	public void setControlKey(String controlKey) {
		this.controlKey = controlKey;
	}
}
