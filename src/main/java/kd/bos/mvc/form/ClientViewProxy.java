package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICallParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid.GridState;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;

/**
 * Records a view's actions for the client in order and hands them out with getActionResult.
 * Each action is a map {"a": name, "p": arguments}; a control method call is the action
 * "InvokeControlMethod" with the argument {"key", "methodname", "args"}. Calls recorded with
 * preInvokeControlMethod come first. The grid states and control meta states stay between requests.
 */
public class ClientViewProxy implements IClientViewProxy {
	/** The action name of a control method call. */
	public static final String INVOKE_CONTROL_METHOD = "InvokeControlMethod";
	private static final String SET_FIELD_PROPERTY = "setFieldProperty";
	private static final String SET_ENTRY_PROPERTY = "setEntryProperty";
	private static final String SET_CELL_VALUE = "setCellValue";

	private final IFormView view;
	/** Plain actions (maps) and control method calls (CallParameter), in the order recorded. */
	private final List<Object> actions = new ArrayList<>();
	/**
	 * Control method calls handed out ahead of all other actions by getActionResult.
	 */
	private final List<CallParameter> preCalls = new ArrayList<>();
	/**
	 * Insertion order without duplicates, so each marked grid posts its summary once.
	 */
	private final Set<String> lazySummaryGrids = new LinkedHashSet<>();
	private final Map<String, Map<String, Object>> entryStates = new HashMap<>();
	private final Map<String, Map<String, Object>> controlMetaStates = new HashMap<>();
	private final Map<String, List<Map<String, Object>>> visibleStates = new HashMap<>();
	private final Map<String, List<Map<String, Object>>> lockStates = new HashMap<>();
	private final Map<String, Object> viewStates = new HashMap<>();

	/**
	 * @param view the view whose actions these are; its entry grids marked with addLazySummaryGrid
	 *            post their summaries when the actions are handed out
	 */
	public ClientViewProxy(IFormView view) {
		this.view = view;
	}

	@Override
	public void addAction(String actionName, Object param) {
		Map<String, Object> action = new LinkedHashMap<>(2);
		action.put("a", actionName);
		// The client takes the arguments as a list: a list is passed as is, any other value (null
		// included) is wrapped in a one-item list.
		action.put("p", param instanceof List ? param : new ArrayList<>(Arrays.asList(param)));
		actions.add(action);
	}

	@Override
	public void removeAction(String actionName) {
		// Only plain actions with the name are removed; control method calls stay.
		actions.removeIf(a -> a instanceof Map && actionName.equals(((Map<?, ?>) a).get("a")));
	}

	@Override
	public void invokeControlMethod(String key, String methodName, Object... args) {
		actions.add(new CallParameter(key, methodName, args));
	}

	@Override
	public void preInvokeControlMethod(String key, String methodName, Object... args) {
		preCalls.add(new CallParameter(key, methodName, args));
	}

	@Override
	public void removeInvokeControlMethod(String key, String methodName) {
		// The control key matches ignoring case, the method name exactly.
		removeInvokeControlMethod(p -> p.getkey() != null && p.getkey().equalsIgnoreCase(key)
				&& methodName.equals(p.getmethodname()));
	}

	@Override
	public void removeInvokeControlMethod(Predicate<ICallParameter> filter) {
		actions.removeIf(a -> a instanceof CallParameter && filter.test((CallParameter) a));
		// Pre-calls are filtered too, so a removed call never reaches the client.
		preCalls.removeIf(filter);
	}

	@Override
	public void setFieldProperty(String key, String property, Object value) {
		setProperty(SET_FIELD_PROPERTY, key, property, value);
	}

	@Override
	public void setEntryProperty(String key, String property, Object value) {
		setProperty(SET_ENTRY_PROPERTY, key, property, value);
	}

	/**
	 * Records the action [key, property, value], dropping an earlier one for the same key and
	 * property, so the client gets the latest value only.
	 */
	private void setProperty(String actionName, String key, String property, Object value) {
		// Only actions of the same name are compared, so a field property never replaces an entry
		// property with the same key.
		actions.removeIf(a -> {
			if (!(a instanceof Map) || !actionName.equals(((Map<?, ?>) a).get("a"))) {
				return false;
			}
			List<?> p = (List<?>) ((Map<?, ?>) a).get("p");
			return key.equals(p.get(0)) && property.equals(p.get(1));
		});
		addAction(actionName, new ArrayList<>(Arrays.asList(key, property, value)));
	}

	/**
	 * Records the grid call "setCellValue" (row, field key, value); without a grid there is no cell
	 * to update and nothing is recorded.
	 */
	@Override
	public void setEntryFieldValue(Control grid, String fieldKey, int rowIndex, Object value) {
		if (grid == null) {
			return;
		}
		invokeControlMethod(grid.getKey(), SET_CELL_VALUE, rowIndex, fieldKey, value);
	}

	@Override
	public void clearEntryRowActions(String key) {
		removeInvokeControlMethod(key, SET_CELL_VALUE);
	}

	@Override
	public GridState getEntryState(String entryKey) {
		// The state map is kept per entry and shared by every GridState made for it, so changes
		// through it are kept.
		return new GridState(entryKey, entryStates.computeIfAbsent(entryKey, k -> new HashMap<>()));
	}

	@Override
	public void selectRows(String entryKey, int[] rowIndexes, int focusRowIndex) {
		GridState state = getEntryState(entryKey);
		// The kept state is updated along with the client, so later reads of the entry state see
		// the selection.
		state.selectRow(rowIndexes);
		state.setFocusRow(focusRowIndex);
		invokeControlMethod(entryKey, "selectRows", rowIndexes, focusRowIndex);
	}

	@Override
	public void focusCell(String entryKey, int rowIndex, String fieldKey) {
		GridState state = getEntryState(entryKey);
		state.setFocusRow(rowIndex);
		state.getState().put("fieldKey", fieldKey);
		invokeControlMethod(entryKey, "focusCell", rowIndex, fieldKey);
	}

	@Override
	public void stopUpdateGridCell(String key, boolean stop) {
		invokeControlMethod(key, "stopUpdateCell", stop);
	}

	@Override
	public void stopSelectGridRow(String key, boolean stop) {
		invokeControlMethod(key, "stopSelectRow", stop);
	}

	@Override
	public void updateCellFmt(String key, Map<Integer, List<String>> rowsFmtMapping) {
		invokeControlMethod(key, "updateCellFmt", rowsFmtMapping);
	}

	@Override
	public void addLazySummaryGrid(String key) {
		lazySummaryGrids.add(key);
	}

	@Override
	public Map<String, Object> getControlMetaState(String key) {
		// Null until a property is set for the key.
		return controlMetaStates.get(key);
	}

	@Override
	public void setControlMetaState(String key, String property, Object value) {
		controlMetaStates.computeIfAbsent(key, k -> new HashMap<>()).put(property, value);
	}

	@Override
	public void setVisibleState(String entryKey, Map<String, Object> state) {
		// Each call adds a state; earlier ones are kept, not replaced.
		visibleStates.computeIfAbsent(entryKey, k -> new ArrayList<>()).add(state);
		invokeControlMethod(entryKey, "visible", state);
	}

	@Override
	public Object getVisibleState(String entryKey) {
		return visibleStates.get(entryKey);
	}

	@Override
	public void setLockState(String entryKey, Map<String, Object> state) {
		// Each call adds a state; earlier ones are kept, not replaced.
		lockStates.computeIfAbsent(entryKey, k -> new ArrayList<>()).add(state);
		invokeControlMethod(entryKey, "lock", state);
	}

	@Override
	public Object getLockState(String entryKey) {
		return lockStates.get(entryKey);
	}

	/**
	 * Records a copy of the state (and of its collections), since callers fill the same map again
	 * for the next row.
	 */
	@Override
	public void setFlexSplitLockState(String entryKey, Map<String, Object> state) {
		// Only the top-level map and its collections are copied; nested maps are still shared.
		Map<String, Object> copy = new LinkedHashMap<>(state);
		for (Map.Entry<String, Object> e : copy.entrySet()) {
			if (e.getValue() instanceof Collection) {
				e.setValue(new ArrayList<>((Collection<?>) e.getValue()));
			}
		}
		invokeControlMethod(entryKey, "flexSplitLock", copy);
	}

	@Override
	public void postBack(String name, Object value) {
		viewStates.put(name, value);
	}

	@Override
	public Object getViewState(String name) {
		return viewStates.get(name);
	}

	/**
	 * Lets the marked entry grids post their summaries, then hands out the pre-calls followed by
	 * the other actions, and empties the record.
	 */
	@Override
	public List<Object> getActionResult() {
		// Copied and cleared first, so grids marked while the summaries are posted wait for the
		// next hand-out and the set is not changed while it is walked.
		List<String> grids = new ArrayList<>(lazySummaryGrids);
		lazySummaryGrids.clear();
		for (String key : grids) {
			Control grid = view.getControl(key);
			// Keys of other control types are passed over.
			if (grid instanceof EntryGrid) {
				((EntryGrid) grid).postLazySummaryAction();
			}
		}
		List<Object> result = new ArrayList<>(preCalls.size() + actions.size());
		for (CallParameter call : preCalls) {
			result.add(call.toAction());
		}
		for (Object action : actions) {
			result.add(action instanceof CallParameter ? ((CallParameter) action).toAction() : action);
		}
		// Cleared after the result is built, so each action goes to the client once.
		preCalls.clear();
		actions.clear();
		return result;
	}

	/**
	 * A recorded control method call.
	 */
	private static class CallParameter implements ICallParameter {
		private final String key;
		private final String methodName;
		private final Object[] args;

		CallParameter(String key, String methodName, Object[] args) {
			this.key = key;
			this.methodName = methodName;
			// A null argument array becomes an empty one, so toAction always gives an argument
			// list.
			this.args = args == null ? new Object[0] : args;
		}

		@Override
		public String getkey() {
			return key;
		}

		@Override
		public String getmethodname() {
			return methodName;
		}

		@Override
		public Object[] getargs() {
			return args;
		}

		Map<String, Object> toAction() {
			Map<String, Object> call = new LinkedHashMap<>(3);
			call.put("key", key);
			call.put("methodname", methodName);
			call.put("args", Arrays.asList(args));
			Map<String, Object> action = new LinkedHashMap<>(2);
			action.put("a", INVOKE_CONTROL_METHOD);
			// The call map goes in a one-item list, like the arguments recorded by addAction.
			action.put("p", new ArrayList<>(Arrays.asList(call)));
			return action;
		}
	}
}
