package kd.bos.form;

import java.io.Serializable;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.IFormPlugin;

/**
 * Who is called back when the user answers a message or confirm box: the callback id names the
 * question; the handler is a plugin (by name) or a control (an IConfirmCallBack, by key), or,
 * with neither, every plugin of the view. The view keeps it in the page cache as JSON until the
 * answer comes.
 */
public class ConfirmCallBackListener implements Serializable {
	private static final long serialVersionUID = 1L;

	private String callBackId;
	private String className;
	private String controlKey;

	/** For reading back from JSON. */
	private ConfirmCallBackListener() {
	}

	/**
	 * Neither a class name nor a control key is set, so the answer goes to every plugin of the
	 * view.
	 */
	public ConfirmCallBackListener(String callBackId) {
		this.callBackId = callBackId;
	}

	public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
		this.callBackId = callBackId;
		// Each constructor sets at most one of className and controlKey.
		this.className = plugin.getPluginName();
	}

	public ConfirmCallBackListener(String callBackId, Control control) {
		this.callBackId = callBackId;
		// The key is read now, so a later change to the control's key is not seen.
		this.controlKey = control.getKey();
	}

	public String getCallBackId() {
		return callBackId;
	}

	/** The name of the plugin called back, or null. */
	public String getClassName() {
		return className;
	}

	/** The key of the control called back, or null. */
	public String getControlKey() {
		return controlKey;
	}
}
