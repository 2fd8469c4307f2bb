package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Raised when an item of a toolbar or menu is clicked: the item's key and the operation it runs.
 */
public class ItemClickEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final String itemKey;
	/**
	 * Blank when the item runs no operation, so check it before acting on it.
	 */
	private final String operationKey;

	/**
	 * Shared by BeforeItemClickEvent, so both events carry the same keys.
	 */
	public ItemClickEvent(Object source, String itemKey, String operationKey) {
		super(source);
		this.itemKey = itemKey;
		this.operationKey = operationKey;
	}

	public String getItemKey() {
		return itemKey;
	}

	/**
	 * The operation bound to the item, or blank when it has none.
	 */
	public String getOperationKey() {
		return operationKey;
	}
}
