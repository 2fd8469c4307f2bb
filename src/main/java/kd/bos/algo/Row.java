package kd.bos.algo;

/**
 * One row of a DataSet: the values of its fields, in the order the query selected them.
 */
public class Row {
	private final Object[] values;

	public Row(Object[] values) {
		this.values = values;
	}

	/**
	 * The value of the field at the index (0-based).
	 */
	public Object get(int index) {
		return values[index];
	}
}
