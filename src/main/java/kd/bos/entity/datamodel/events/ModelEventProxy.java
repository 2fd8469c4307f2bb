package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModelListener;

/**
 * Raises the events of work done on a model's data outside the model, such as a Web-API import, to the model's
 * listeners.
 */
public class ModelEventProxy {
	/**
	 * Listeners are called in the order they were added.
	 */
	private final List<IDataModelListener> listeners = new ArrayList<>();

	public void addDataModelListener(IDataModelListener listener) {
		listeners.add(listener);
	}

	public void fireQueryImportBasedata(QueryImportBasedataEventArgs e) {
		for (IDataModelListener listener : listeners) {
			// Every listener gets the same result map, so changes one listener makes are seen by
			// the next.
			listener.queryImportBasedata(e);
		}
	}
}
