package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Raised by a grid when a cell is clicked or double-clicked.
 */
public class CellClickEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * The grid row; together with the field key it names the clicked cell.
	 */
	private final int row;
	private final String fieldKey;

	public CellClickEvent(Object source, int row, String fieldKey) {
		super(source);
		this.row = row;
		this.fieldKey = fieldKey;
	}

	public int getRow() {
		return row;
	}

	public String getFieldKey() {
		return fieldKey;
	}
}
