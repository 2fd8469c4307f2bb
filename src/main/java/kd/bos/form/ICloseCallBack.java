package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

/**
 * A control called back when a form it opened (with a CloseCallBack naming its key) closes.
 */
public interface ICloseCallBack {
	/**
	 * Called only on the control whose key the CloseCallBack named; any other key reaches no
	 * control.
	 */
	void closedCallBack(ClosedCallBackEvent e);
}
