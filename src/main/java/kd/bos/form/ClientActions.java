package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.report.CellStyle;

/**
 * Builders of grid control calls for the client: cell styles, row styles and hidden row
 * operations. A style is sent as {"r": rows, "k": field key, "s": {"bc": back colour, "fc": fore
 * colour}}.
 */
public class ClientActions {
	/**
	 * Only static builders are offered; the class is never instantiated.
	 */
	private ClientActions() {
	}

	public static CellStyleBuilder createCellStyle() {
		return new CellStyleBuilder();
	}

	public static RowStyleBuilder createRowStyleBuilder() {
		return new RowStyleBuilder();
	}

	public static HideOpItemBuilder createHideOpItemBuilder() {
		return new HideOpItemBuilder();
	}

	/**
	 * A null colour is left out of the map. With both colours null, "s" is sent as an empty map.
	 */
	private static Map<String, Object> style(String backColor, String foreColor) {
		Map<String, Object> style = new HashMap<>(2);
		if (backColor != null) {
			style.put("bc", backColor);
		}
		if (foreColor != null) {
			style.put("fc", foreColor);
		}
		return style;
	}

	/**
	 * A built control call: the method and its arguments.
	 */
	public static class ControlAction {
		private final String methodName;
		private final Object[] args;

		ControlAction(String methodName, Object... args) {
			this.methodName = methodName;
			this.args = args;
		}

		/** Records the call on the control with the key. */
		public void invokeControlMethod(IClientViewProxy proxy, String key) {
			proxy.invokeControlMethod(key, methodName, args);
		}
	}

	/**
	 * Builds the grid call "setCellStyle" from cell styles.
	 */
	public static class CellStyleBuilder {
		private final List<Map<String, Object>> styles = new ArrayList<>();

		public CellStyleBuilder addAll(List<CellStyle> cellStyles) {
			for (CellStyle cellStyle : cellStyles) {
				Map<String, Object> value = new HashMap<>(3);
				// Even a single cell's row is sent as an array, since "r" is a row list in both
				// cell and row styles.
				value.put("r", new int[] { cellStyle.getRow() });
				value.put("k", cellStyle.getFieldKey());
				value.put("s", style(cellStyle.getBackColor(), cellStyle.getForeColor()));
				styles.add(value);
			}
			return this;
		}

		public void invokeControlMethod(IClientViewProxy proxy, String key) {
			new ControlAction("setCellStyle", styles).invokeControlMethod(proxy, key);
		}
	}

	/**
	 * Builds the grid call "setRowStyle": set the rows and colour of a style, add it with
	 * buildStyle (then set the next one), and build the call.
	 */
	public static class RowStyleBuilder {
		private final List<Map<String, Object>> styles = new ArrayList<>();
		private int[] rows;
		private String backColor;

		public RowStyleBuilder setRows(int[] rows) {
			this.rows = rows;
			return this;
		}

		public RowStyleBuilder setBackColor(String backColor) {
			this.backColor = backColor;
			return this;
		}

		/** Adds the style of the rows set so far and starts a new one. */
		public RowStyleBuilder buildStyle() {
			Map<String, Object> value = new HashMap<>(2);
			// Rows that were never set are sent as null.
			value.put("r", rows);
			value.put("s", style(backColor, null));
			styles.add(value);
			// Reset so the next style inherits neither the rows nor the colour of this one.
			rows = null;
			backColor = null;
			return this;
		}

		public ControlAction build() {
			// Rows or a colour set after the last buildStyle are not in the call.
			return new ControlAction("setRowStyle", styles);
		}
	}

	/**
	 * Builds the grid call "hideOperateItems", which hides operations of an operation column on one
	 * row: {"k": column key, "r": row, "ops": operation keys}.
	 */
	public static class HideOpItemBuilder {
		/**
		 * One map for the whole builder: setting a key again replaces the old value, so the
		 * builder describes only one row and column.
		 */
		private final Map<String, Object> value = new HashMap<>(3);

		public HideOpItemBuilder setColumn(String columnKey) {
			value.put("k", columnKey);
			return this;
		}

		public HideOpItemBuilder setRowKey(int rowIndex) {
			// Here "r" is a single row index, not an array as in the style calls.
			value.put("r", rowIndex);
			return this;
		}

		public HideOpItemBuilder setOperationKeys(List<String> operationKeys) {
			value.put("ops", operationKeys);
			return this;
		}

		public void invokeControlMethod(IClientViewProxy proxy, String key) {
			new ControlAction("hideOperateItems", value).invokeControlMethod(proxy, key);
		}
	}
}
