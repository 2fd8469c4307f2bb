package kd.bos.form.field.events;

/**
 * Hears a main organization field change its organization: before (and may cancel) and after.
 */
public interface MainOrgChangeListener {
	/**
	 * Runs before the change; the listener may cancel it.
	 */
	void beforeChangeMainOrg(BeforeChangeMainOrgEventArgs e);

	/**
	 * Runs once the change has taken effect.
	 */
	void afterChangeMainOrg(AfterChangeMainOrgEventArgs e);
}
