package kd.bos.form.events;

import java.util.EventObject;

/**
 * Raised by a grid when a cell shown as a hyperlink is clicked.
 */
public class HyperLinkClickEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final String fieldName;
	/**
	 * The row of the clicked cell; with the field name it names the cell.
	 */
	private final int rowIndex;

	public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
		super(source);
		this.fieldName = fieldName;
		this.rowIndex = rowIndex;
	}

	public String getFieldName() {
		return fieldName;
	}

	public int getRowIndex() {
		return rowIndex;
	}
}
