package kd.bos.form.control.events;

/**
 * Hears the item clicks of a toolbar, menu or grid bar.
 */
public interface ItemClickListener {
	/**
	 * Before the item's operation runs; cancelling the event stops the click.
	 */
	default void beforeItemClick(BeforeItemClickEvent evt) {
	}

	/**
	 * The only abstract method, so a lambda covers itemClick alone.
	 */
	void itemClick(ItemClickEvent evt);
}
