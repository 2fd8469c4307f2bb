package kd.bos.form.field.events;

/**
 * Hears a basedata field after a value was chosen.
 */
public interface AfterF7SelectListener {
	/**
	 * Called once a value was chosen, by any of the three routes.
	 */
	void afterF7Select(AfterF7SelectEvent evt);
}
