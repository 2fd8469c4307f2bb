package kd.bos.dataentity.entity;

import java.util.Arrays;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * The values of a data entity, one slot per property ordinal.
 */
public class DataStorage {
	private Object[] values;

	public DataStorage(int size) {
		values = new Object[size];
	}

	/**
	 * The value kept for the property, or null when none is.
	 */
	public Object getLocalValue(IDataEntityProperty prop) {
		int at = prop.getOrdinal();
		// Ordinals past the array, from properties added after the storage was made, read as null.
		return at < values.length ? values[at] : null;
	}

	public void setLocalValue(IDataEntityProperty prop, Object value) {
		int at = prop.getOrdinal();
		if (at < 0) {
			throw new IllegalStateException("property " + prop.getName() + " belongs to no type");
		}
		if (at >= values.length) {
			// Grows just enough to fit: length 3 and ordinal 5 give length 6.
			values = Arrays.copyOf(values, at + 1);
		}
		values[at] = value;
	}
}
