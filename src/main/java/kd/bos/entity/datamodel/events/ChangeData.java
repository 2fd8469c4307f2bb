package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One changed value: the row (data entity) it sits on, its row index (and the parent row's for a sub-entry; -1
 * for a header field), and the old and new values.
 */
public class ChangeData {
	private final int rowIndex;
	/**
	 * Only a sub-entry field has a parent row to name here.
	 */
	private final int parentRowIndex;
	/**
	 * The header or entry row holding the value, so a listener needs no index lookup.
	 */
	private final DynamicObject dataEntity;
	/**
	 * Old and new are kept side by side, so a listener can compare them.
	 */
	private final Object oldValue;
	private final Object newValue;

	public ChangeData(int rowIndex, int parentRowIndex, DynamicObject dataEntity, Object oldValue, Object newValue) {
		this.rowIndex = rowIndex;
		this.parentRowIndex = parentRowIndex;
		this.dataEntity = dataEntity;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public int getParentRowIndex() {
		return parentRowIndex;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}
}
