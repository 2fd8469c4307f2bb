package kd.bos.form.control.events;

/**
 * Hears the cell clicks of a grid; a listener overrides the one it needs.
 */
public interface CellClickListener {
	/**
	 * Both do nothing by default, so a listener overrides only the one it needs.
	 */
	default void cellClick(CellClickEvent evt) {
	}

	default void cellDoubleClick(CellClickEvent evt) {
	}
}
