package kd.bos.form.control.events;

/**
 * Hears the entry filter changes of an entry grid.
 */
public interface EntryFilterChangedListener {
	/**
	 * The only abstract method, so a lambda can serve as the listener.
	 */
	void entryFilterChanged(EntryFilterChangedEvent evt);
}
