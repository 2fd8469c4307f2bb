package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.property.EntryProp;

/**
 * Raised after all rows of an entry were deleted.
 */
public class AfterDeleteEntryEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * The source is the entry property whose rows are now all gone.
	 */
	public AfterDeleteEntryEventArgs(EntryProp entryProp) {
		super(entryProp);
	}

	public EntryProp getEntryProp() {
		return (EntryProp) getSource();
	}
}
