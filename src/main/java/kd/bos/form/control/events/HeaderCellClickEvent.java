package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Raised by a grid when a column header is clicked.
 */
public class HeaderCellClickEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * The key of the column whose header was clicked; no row is involved.
	 */
	private final String fieldKey;

	public HeaderCellClickEvent(Object source, String fieldKey) {
		super(source);
		this.fieldKey = fieldKey;
	}

	public String getFieldKey() {
		return fieldKey;
	}
}
