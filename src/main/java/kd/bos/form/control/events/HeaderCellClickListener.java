package kd.bos.form.control.events;

/**
 * Hears the column header clicks of a grid.
 */
public interface HeaderCellClickListener {
	/**
	 * The only abstract method, so a lambda can serve as the listener.
	 */
	void headerCellClick(HeaderCellClickEvent evt);
}
