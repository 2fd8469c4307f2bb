package kd.bos.form.control.events;

/**
 * Listens to value clicks of a filter grid (see FilterGridValueClickEvent).
 */
public interface FilterGridValueClickListener {
	/**
	 * The only abstract method, so a lambda can serve as the listener.
	 */
	void filterGridValueClick(FilterGridValueClickEvent e);
}
