package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Raised when the value of a filter grid's row is clicked.
 */
public class FilterGridValueClickEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * The index of the filter grid row whose value was clicked.
	 */
	private final int row;

	public FilterGridValueClickEvent(Object source, int row) {
		super(source);
		this.row = row;
	}

	public int getRow() {
		return row;
	}
}
