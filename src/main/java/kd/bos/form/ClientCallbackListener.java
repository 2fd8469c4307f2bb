package kd.bos.form;

import java.io.Serializable;

import kd.bos.form.plugin.IFormPlugin;

/**
 * Who is called back when the client has run a method started with
 * IFormView.executeClientMethodCallback: the plugin (by name) and the callback id it gave. The view
 * keeps it in the page cache as JSON until the client answers.
 */
public class ClientCallbackListener implements Serializable {
	private static final long serialVersionUID = 1L;

	private String callBackId;
	/**
	 * The plugin is kept by name, not by reference, so the listener can be stored as JSON and
	 * matched against the view's plugins later.
	 */
	private String className;

	/** For reading back from JSON. */
	private ClientCallbackListener() {
	}

	public ClientCallbackListener(String callBackId, IFormPlugin plugin) {
		this.callBackId = callBackId;
		// plugin must not be null.
		this.className = plugin.getPluginName();
	}

	public String getCallBackId() {
		return callBackId;
	}

	/** The name of the plugin called back. */
	public String getClassName() {
		return className;
	}
}
