package kd.bos.form.events;

/**
 * Hears the hyperlink clicks of a grid.
 */
public interface HyperLinkClickListener {
	/**
	 * The only abstract method, so a lambda can serve as the listener.
	 */
	void hyperLinkClick(HyperLinkClickEvent evt);
}
