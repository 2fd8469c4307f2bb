package kd.bos.form.field.events;

/**
 * Hears the tip clicks of a field.
 */
public interface CellTipsClickListener {
	/**
	 * Called after the click; nothing in the event can cancel it.
	 */
	void clickTips(CellTipsClickEvent evt);
}
