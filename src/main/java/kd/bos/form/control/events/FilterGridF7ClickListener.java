package kd.bos.form.control.events;

/**
 * Listens to a filter grid's F7 clicks (see FilterGridF7ClickEvent).
 */
public interface FilterGridF7ClickListener {
	/**
	 * The only abstract method, so a lambda can serve as the listener.
	 */
	void filterGridF7Click(FilterGridF7ClickEvent e);
}
