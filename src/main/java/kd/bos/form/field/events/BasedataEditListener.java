package kd.bos.form.field.events;

/**
 * Hears a basedata field binding its value.
 */
public interface BasedataEditListener {
	/**
	 * Called on each binding; set texts on the event to override the configured ones.
	 */
	void afterBindingData(AfterBindingDataEvent evt);
}
