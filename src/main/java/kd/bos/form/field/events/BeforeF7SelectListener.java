package kd.bos.form.field.events;

/**
 * Hears a basedata field before it opens its F7 list.
 */
public interface BeforeF7SelectListener {
	/**
	 * Called with the event before the field's list opens.
	 */
	void beforeF7Select(BeforeF7SelectEvent evt);
}
