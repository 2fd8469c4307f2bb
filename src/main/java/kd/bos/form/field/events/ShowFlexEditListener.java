package kd.bos.form.field.events;

/**
 * Hears a flex field before it shows its edit panel.
 */
public interface ShowFlexEditListener {
	/**
	 * Setting cancel on the event keeps the edit panel closed.
	 */
	void showFlexEdit(ShowFlexEditEvent evt);
}
