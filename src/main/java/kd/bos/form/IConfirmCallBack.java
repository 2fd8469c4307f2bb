package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

/**
 * A control called back when the user answers a confirm it showed (with a ConfirmCallBackListener
 * naming the control).
 */
public interface IConfirmCallBack {
	/**
	 * The event carries the button pressed, one of the MessageBoxResult codes.
	 */
	void confirmCallBack(MessageBoxClosedEvent e);
}
