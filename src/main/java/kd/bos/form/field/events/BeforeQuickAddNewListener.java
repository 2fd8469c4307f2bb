package kd.bos.form.field.events;

/**
 * Hears a basedata field before it opens its quick-add form.
 */
public interface BeforeQuickAddNewListener {
	/**
	 * A listener may replace or clear the show parameter, or cancel.
	 */
	void beforeQuickAddNew(BeforeQuickAddNewEvent evt);
}
