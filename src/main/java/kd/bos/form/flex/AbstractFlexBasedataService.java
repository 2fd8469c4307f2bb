package kd.bos.form.flex;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.flex.event.FlexControlMetaEvent;
import kd.bos.form.flex.event.GridFlexBindDataEvent;

/**
 * The basedata service of a flex type that names none, and the base of those that do: each hook
 * leaves what its event carries as it is; a flex type's own service overrides the hooks it needs.
 */
public class AbstractFlexBasedataService implements IFlexBasedataService {

	/**
	 * Override to add, drop or reorder the panel's field items.
	 */
	@Override
	public void createFlexControlMetas(FlexControlMetaEvent e) {
		// the panel's field items stay as built
	}

	/**
	 * Override to narrow the picker's list or cancel it.
	 */
	@Override
	public void beforeFlexItemF7(BeforeF7SelectEvent e) {
		// the picker opens with its show parameter as built
	}

	/**
	 * Override to add per-row meta through the event's partial flex meta.
	 */
	@Override
	public void afterGridBindData(GridFlexBindDataEvent e) {
		// the grid sends no per-row flex meta of its own
	}
}
