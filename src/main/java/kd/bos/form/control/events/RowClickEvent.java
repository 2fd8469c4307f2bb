package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Raised by a grid when a row is clicked or double-clicked.
 */
public class RowClickEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * The index of the grid row that was clicked.
	 */
	private final int row;

	public RowClickEvent(Object source, int row) {
		super(source);
		this.row = row;
	}

	public int getRow() {
		return row;
	}
}
