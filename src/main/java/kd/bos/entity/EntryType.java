package kd.bos.entity;

/**
 * The type of the rows of an entry of a main entity.
 */
public class EntryType extends EntityType {
	/**
	 * No setters here; unset, quickAdd is false and keyField is null.
	 */
	private boolean quickAdd;
	private String keyField;

	/**
	 * Whether filling the key field of the last row adds a new row.
	 */
	public boolean isQuickAdd() {
		return quickAdd;
	}

	/**
	 * The name of the key field of a row, or null.
	 */
	public String getKeyField() {
		return keyField;
	}
}
