package kd.bos.form.control.events;

/**
 * Listens to the closing of a filter grid's F7 list (see FilterGridF7CloseCallBackEvent).
 */
public interface FilterGridF7CloseCallBackListener {
	/**
	 * The only abstract method, so a lambda can serve as the listener.
	 */
	void filterGridF7CloseCallBack(FilterGridF7CloseCallBackEvent e);
}
