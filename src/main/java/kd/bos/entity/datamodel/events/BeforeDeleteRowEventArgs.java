package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.property.EntryProp;

/**
 * Raised before rows of an entry are deleted; a listener may cancel, and then no row is deleted.
 */
public class BeforeDeleteRowEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	/**
	 * The indexes of the rows about to go; they stay valid until the deletion.
	 */
	private final int[] rowIndexs;
	/**
	 * Once set, none of these rows is deleted.
	 */
	private boolean cancel;

	public BeforeDeleteRowEventArgs(EntryProp entryProp, int[] rowIndexs) {
		super(entryProp);
		this.rowIndexs = rowIndexs;
	}

	public EntryProp getEntryProp() {
		return (EntryProp) getSource();
	}

	public int[] getRowIndexs() {
		return rowIndexs;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
