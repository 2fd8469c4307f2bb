package kd.bos.form.control.events;

/**
 * Raised before an item click is handled; cancelling it stops the item's operation and the click event.
 */
public class BeforeItemClickEvent extends ItemClickEvent {
	private static final long serialVersionUID = 1L;

	private boolean cancel;

	/**
	 * Carries the same item and operation keys as the click it precedes.
	 */
	public BeforeItemClickEvent(Object source, String itemKey, String operationKey) {
		super(source, itemKey, operationKey);
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
