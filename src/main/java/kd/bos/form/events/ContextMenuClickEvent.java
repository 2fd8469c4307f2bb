package kd.bos.form.events;

import java.util.EventObject;

/**
 * Raised when an item of a context menu is clicked: the item's key. The source is the menu.
 */
public class ContextMenuClickEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * The key of the clicked item; the menu itself is the event source.
	 */
	private final String itemKey;

	public ContextMenuClickEvent(Object source, String itemKey) {
		super(source);
		this.itemKey = itemKey;
	}

	public String getItemKey() {
		return itemKey;
	}
}
