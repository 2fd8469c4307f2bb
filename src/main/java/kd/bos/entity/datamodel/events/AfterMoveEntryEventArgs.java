package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.property.EntryProp;

/**
 * Raised after rows of an entry were moved, with the indexes they moved to.
 */
public class AfterMoveEntryEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	/**
	 * The indexes after the move: rows 2 and 3 moved down report 3 and 4.
	 */
	private final int[] rowIndexs;

	public AfterMoveEntryEventArgs(EntryProp entryProp, int[] rowIndexs) {
		super(entryProp);
		this.rowIndexs = rowIndexs;
	}

	public EntryProp getEntryProp() {
		return (EntryProp) getSource();
	}

	public int[] getRowIndexs() {
		return rowIndexs;
	}
}
