package kd.bos.form.operatecol;

import kd.bos.dataentity.entity.LocaleString;

/**
 * One operation link of an operation column: the operation it runs, its caption, and whether it
 * is shown and enabled. A grid copies the items per row so a row's listeners can change them.
 */
public class OperationColItem {
	private String operationKey;
	private LocaleString operationName;
	/**
	 * New items start visible and not locked.
	 */
	private boolean visible = true;
	private boolean locked;

	public OperationColItem() {
	}

	/**
	 * A copy of another item.
	 */
	public OperationColItem(OperationColItem item) {
		this.operationKey = item.operationKey;
		// The caption is shared with the source item, not copied; visible and locked are copied,
		// so changing them on a copy leaves the source alone.
		this.operationName = item.operationName;
		this.visible = item.visible;
		this.locked = item.locked;
	}

	public String getOperationKey() {
		return operationKey;
	}

	public LocaleString getOperationName() {
		return operationName;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
}
