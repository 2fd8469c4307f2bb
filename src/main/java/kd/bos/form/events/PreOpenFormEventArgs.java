package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

/**
 * Raised before a form opens; a plugin may change the show parameter or cancel the opening with a
 * message. The source is the form's show parameter.
 */
public class PreOpenFormEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;

	private boolean cancel;
	/**
	 * Null until a plugin sets it, whether or not the opening is cancelled.
	 */
	private String cancelMessage;

	/**
	 * Typed to the show parameter, so getFormShowParameter can cast the source without a check.
	 */
	public PreOpenFormEventArgs(FormShowParameter source) {
		super(source);
	}

	public FormShowParameter getFormShowParameter() {
		return (FormShowParameter) getSource();
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	/**
	 * What the client shows when the opening is cancelled.
	 */
	public String getCancelMessage() {
		return cancelMessage;
	}

	public void setCancelMessage(String cancelMessage) {
		this.cancelMessage = cancelMessage;
	}
}
