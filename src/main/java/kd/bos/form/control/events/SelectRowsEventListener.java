package kd.bos.form.control.events;

/**
 * Hears the changes of a grid's selected rows.
 */
public interface SelectRowsEventListener {
	/**
	 * The only abstract method, so a lambda can serve as the listener.
	 */
	void selectRowsChange(SelectRowsEvent evt);
}
