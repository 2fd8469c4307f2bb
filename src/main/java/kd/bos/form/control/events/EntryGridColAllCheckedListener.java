package kd.bos.form.control.events;

/**
 * Hears the "check all" toggles of an entry grid's check box columns.
 */
public interface EntryGridColAllCheckedListener {
	/**
	 * The only abstract method, so a lambda can serve as the listener.
	 */
	void entryGridColAllChecked(EntryGridColAllCheckedEvent evt);
}
