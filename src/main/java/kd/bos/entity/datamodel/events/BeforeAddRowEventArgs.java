package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.EntryProp;

/**
 * Raised before new rows go into an entry; a listener may cancel, and then no row is added.
 */
public class BeforeAddRowEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private final RowDataEntity[] rowDataEntities;
	/**
	 * Once a listener sets it, no row of the batch is added, not just some.
	 */
	private boolean cancel;

	/**
	 * The entry property becomes the event source.
	 */
	public BeforeAddRowEventArgs(EntryProp entryProp, RowDataEntity[] rowDataEntities) {
		super(entryProp);
		this.rowDataEntities = rowDataEntities;
	}

	public EntryProp getEntryProp() {
		return (EntryProp) getSource();
	}

	/** The rows about to be added, with the indexes they will take. */
	public RowDataEntity[] getRowDataEntities() {
		return rowDataEntities;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
