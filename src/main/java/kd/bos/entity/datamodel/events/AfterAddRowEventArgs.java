package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.EntryProp;

/**
 * Raised after new rows went into an entry.
 */
public class AfterAddRowEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private final RowDataEntity[] rowDataEntities;

	public AfterAddRowEventArgs(EntryProp entryProp, RowDataEntity[] rowDataEntities) {
		// The entry property is the event source, which getEntryProp casts back.
		super(entryProp);
		this.rowDataEntities = rowDataEntities;
	}

	public EntryProp getEntryProp() {
		return (EntryProp) getSource();
	}

	/** The added rows with their indexes. */
	public RowDataEntity[] getRowDataEntities() {
		return rowDataEntities;
	}
}
