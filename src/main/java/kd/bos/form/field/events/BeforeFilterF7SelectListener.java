package kd.bos.form.field.events;

/**
 * Listens to a filter grid before it opens an F7 list (see BeforeFilterF7SelectEvent).
 */
public interface BeforeFilterF7SelectListener {
	/**
	 * Changes a listener makes to the event carry into the list's opening.
	 */
	void beforeF7Select(BeforeFilterF7SelectEvent evt);
}
