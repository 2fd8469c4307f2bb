package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

/**
 * Raised by a view when the client answers a message box or confirm: the callback id it was shown
 * with and the button chosen. The source is the view.
 */
public class MessageBoxClosedEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Final, as is the result, so listeners read the answer but cannot change it.
	 */
	private final String callBackId;
	private final MessageBoxResult result;

	public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result) {
		super(source);
		this.callBackId = callBackId;
		this.result = result;
	}

	/**
	 * Tells apart the boxes a form shows.
	 */
	public String getCallBackId() {
		return callBackId;
	}

	public MessageBoxResult getResult() {
		return result;
	}
}
