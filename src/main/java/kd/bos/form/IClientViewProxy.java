package kd.bos.form;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.form.control.AbstractGrid.GridState;
import kd.bos.form.control.Control;

/**
 * The view's line to the client: records the actions the client must run, in order, and keeps
 * the client-side state of the controls (grid state, control meta state) between requests.
 */
public interface IClientViewProxy {
	/** Records a client action; a List parameter is the argument list, any other value the only argument. */
	void addAction(String actionName, Object param);

	/** Drops the recorded actions with the name. */
	void removeAction(String actionName);

	/** Records a call of a method of the client control with the key. */
	void invokeControlMethod(String key, String methodName, Object... args);

	/** Records a control method call that the client runs before all other actions. */
	void preInvokeControlMethod(String key, String methodName, Object... args);

	/** Drops the recorded calls of the method on the control with the key. */
	void removeInvokeControlMethod(String key, String methodName);

	/** Drops the recorded calls the filter accepts. */
	void removeInvokeControlMethod(Predicate<ICallParameter> filter);

	/** Sets a property of a field on the client; a later value of the same property replaces an earlier one. */
	void setFieldProperty(String key, String property, Object value);

	/** Sets a property of an entry grid on the client; a later value replaces an earlier one. */
	void setEntryProperty(String key, String property, Object value);

	/** Sets the value of a cell of an entry grid on the client. */
	void setEntryFieldValue(Control grid, String fieldKey, int rowIndex, Object value);

	/** Drops the recorded row-level calls (cell values) of the entry grid, whose whole data follows. */
	void clearEntryRowActions(String key);

	/** The state of the entry grid (page, selection, focus), kept between requests. */
	GridState getEntryState(String entryKey);

	/** Selects rows of the entry grid and moves the focus, in the state and on the client. */
	void selectRows(String entryKey, int[] rowIndexes, int focusRowIndex);

	/** Moves the focus to a cell of the entry grid, in the state and on the client. */
	void focusCell(String entryKey, int rowIndex, String fieldKey);

	/**
	 * With stop true the client stops updating the cells of the grid with the key; false lets it
	 * update them again.
	 */
	void stopUpdateGridCell(String key, boolean stop);

	/**
	 * With stop true the client stops row selection in the grid with the key; false allows it
	 * again.
	 */
	void stopSelectGridRow(String key, boolean stop);

	/** Asks the client to format again the cells of the given fields, by row. */
	void updateCellFmt(String key, Map<Integer, List<String>> rowsFmtMapping);

	/** Marks an entry grid whose summaries are computed once, when the actions are handed out. */
	void addLazySummaryGrid(String key);

	/** The client-side meta state kept for the key, or null. */
	Map<String, Object> getControlMetaState(String key);

	/**
	 * Stores one property in the meta state kept for the key, the map getControlMetaState returns;
	 * a later value of the property replaces an earlier one.
	 */
	void setControlMetaState(String key, String property, Object value);

	/** Records the visibility of entry columns and sends it to the entry grid. */
	void setVisibleState(String entryKey, Map<String, Object> state);

	/** The visibility states recorded for the entry (a list of maps), or null. */
	Object getVisibleState(String entryKey);

	/** Records the lock of entry cells and sends it to the entry grid. */
	void setLockState(String entryKey, Map<String, Object> state);

	/** The lock states recorded for the entry (a list of maps), or null. */
	Object getLockState(String entryKey);

	/** Sends which split columns of a flex field are unlocked on a row ("r") of the entry grid. */
	void setFlexSplitLockState(String entryKey, Map<String, Object> state);

	/** Keeps a value of the client's view state under the name, between requests. */
	void postBack(String name, Object value);

	/** The value of the client's view state kept under the name, or null. */
	Object getViewState(String name);

	/** The recorded actions in the order the client runs them; the record is emptied. */
	List<Object> getActionResult();
}
