package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.property.EntryProp;

/**
 * Raised before all rows of an entry are deleted; a listener may cancel, and then the rows stay.
 */
public class BeforeDeleteEntryEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	/**
	 * Once set, every row of the entry stays.
	 */
	private boolean cancel;

	public BeforeDeleteEntryEventArgs(EntryProp entryProp) {
		super(entryProp);
	}

	public EntryProp getEntryProp() {
		return (EntryProp) getSource();
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
