package kd.bos.form.control.events;

/**
 * Hears the row clicks of a grid; a listener overrides the one it needs.
 */
public interface RowClickEventListener {
	/**
	 * Both do nothing by default, so a listener overrides only the one it needs.
	 */
	default void entryRowClick(RowClickEvent evt) {
	}

	default void entryRowDoubleClick(RowClickEvent evt) {
	}
}
