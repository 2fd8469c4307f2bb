package kd.bos.form.control.events;

/**
 * Hears the page data bindings of an entry grid.
 */
public interface EntryGridBindDataListener {
	/**
	 * The only abstract method, so a lambda can serve as the listener.
	 */
	void entryGridBindData(EntryGridBindDataEvent evt);
}
