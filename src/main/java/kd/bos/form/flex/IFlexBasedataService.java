package kd.bos.form.flex;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.flex.event.FlexControlMetaEvent;
import kd.bos.form.flex.event.GridFlexBindDataEvent;

/**
 * The basedata service of a flex type (named by the type's metadata): how the flex panel is shown for a
 * basedata record, which records its pickers offer, and what an entry grid sends about flex fields per row.
 */
public interface IFlexBasedataService {

	/**
	 * Edits the flex panel's field items (in the event) before they go to the client.
	 */
	void createFlexControlMetas(FlexControlMetaEvent e);

	/**
	 * Called before a flex panel field opens its picker list; may change the list's show parameter or cancel.
	 */
	void beforeFlexItemF7(BeforeF7SelectEvent e);

	/**
	 * Called after an entry grid has bound a page; may add per-row flex meta to the event's partial flex meta.
	 */
	void afterGridBindData(GridFlexBindDataEvent e);
}
