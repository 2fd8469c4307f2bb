package kd.bos.form.flex;

import java.util.function.BiConsumer;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.FlexEdit;

/**
 * A control inside a flex panel. Its key is "$$&lt;flex field key&gt;__&lt;flex field&gt;"; when the owning flex
 * field is split into entry grid columns, edits of the control are handed to that flex field.
 */
public interface IFieldFlexEdit {

	/**
	 * Calls the handle with the owning flex field and its entry's current row when that field is shown split
	 * into grid columns, and tells whether it did.
	 */
	default boolean splitDelegate(IFormView view, String key, BiConsumer<FlexEdit, Integer> handle) {
		// Drops the "$$" prefix and keeps the text before the first "__", e.g. "$$flex__f1" gives
		// "flex".
		String flexKey = key.substring(2).split("__")[0];
		Control control = view.getControl(flexKey);
		// A key whose flex field is not a FlexEdit on this view is not delegated.
		if (!(control instanceof FlexEdit)) {
			return false;
		}
		FlexEdit flexEdit = (FlexEdit) control;
		if (!flexEdit.splitEnable()) {
			return false;
		}
		// Uses the current row of the entry that holds the flex field.
		int row = flexEdit.getModel().getEntryCurrentRowIndex(flexEdit.getProperty().getParent().getName());
		handle.accept(flexEdit, row);
		return true;
	}

	/**
	 * Saves the flex value of the current row right away when the owning flex field is split into grid
	 * columns (there is no flex panel to close).
	 */
	default void splitSaveDelegate(IFormView view, String key) {
		// The result is ignored; nothing is saved here when the field is not split.
		splitDelegate(view, key, FlexEdit::splitSaveFlexData);
	}
}
