package kd.bos.form.field.events;

import java.util.EventObject;

/**
 * Raised by a field when the tip shown in one of its cells is clicked: the row and the tip's id.
 */
public class CellTipsClickEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final int rowIndex;
	private final String tipsId;

	/**
	 * Both values are fixed at creation; the event has no cancel flag.
	 */
	public CellTipsClickEvent(Object source, int rowIndex, String tipsId) {
		super(source);
		this.rowIndex = rowIndex;
		this.tipsId = tipsId;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public String getTipsId() {
		return tipsId;
	}
}
