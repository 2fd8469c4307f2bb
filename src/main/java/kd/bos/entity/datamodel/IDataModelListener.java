package kd.bos.entity.datamodel;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;

/**
 * Listens to a model's data being created and to rows being added, deleted and moved.
 */
public interface IDataModelListener {
	/** Before the new data is created; the listener may supply the data entity. */
	void createNewData(BizDataEventArgs e);

	/**
	 * After the new data is created, whether a listener supplied it or not.
	 */
	void afterCreateNewData(EventObject e);

	/**
	 * Setting cancel on the event keeps every one of the rows from being added.
	 */
	void beforeAddRow(BeforeAddRowEventArgs e);

	void afterAddRow(AfterAddRowEventArgs e);

	/**
	 * Setting cancel keeps every one of the rows.
	 */
	void beforeDeleteRow(BeforeDeleteRowEventArgs e);

	void afterDeleteRow(AfterDeleteRowEventArgs e);

	/**
	 * Setting cancel keeps all rows of the entry.
	 */
	void beforeDeleteEntry(BeforeDeleteEntryEventArgs e);

	void afterDeleteEntry(AfterDeleteEntryEventArgs e);

	/**
	 * Gets the indexes the rows moved to, not those they came from.
	 */
	void afterMoveEntryDown(AfterMoveEntryEventArgs e);

	/** After an import looked up basedata values; the listener may change the keys found. */
	default void queryImportBasedata(QueryImportBasedataEventArgs e) {
	}
}
