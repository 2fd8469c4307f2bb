package kd.bos.form.control.events;

/**
 * Hears an entry grid setting row values by number.
 */
public interface EntryGridSetRowDataListener {
	/**
	 * The only abstract method, so a lambda can serve as the listener.
	 */
	void entryGridSetRowData(EntryGridSetRowDataEvent evt);
}
