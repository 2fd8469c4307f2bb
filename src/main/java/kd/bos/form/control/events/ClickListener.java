package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Hears the clicks of a control (registered with Control.addClickListener).
 */
public interface ClickListener {
	/**
	 * Before the click is handled; cancelling the event stops it.
	 */
	default void beforeClick(BeforeClickEvent evt) {
	}

	/**
	 * Called only when no listener left beforeClick's event cancelled.
	 */
	default void click(EventObject evt) {
	}
}
