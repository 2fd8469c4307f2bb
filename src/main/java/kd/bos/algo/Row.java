package kd.bos.algo;

/**
 * One row of a DataSet: the values of its fields, in the order the query selected them.
 */
public class Row {
	private final Object[] values;
	private String[] fieldNames;

	public Row(Object[] values) {
		this.values = values;
	}

	/**
	 * A row whose values can also be read by the field names (the data set's, in the same order).
	 */
	public Row(String[] fieldNames, Object[] values) {
		this(values);
		this.fieldNames = fieldNames;
	}

	/**
	 * The value of the field at the index (0-based).
	 */
	public Object get(int index) {
		return values[index];
	}

	/**
	 * The value of the named field as text, null when it is null; names match ignoring case.
	 */
	public String getString(String field) {
		for (int i = 0; fieldNames != null && i < fieldNames.length; i++) {
			if (fieldNames[i].equalsIgnoreCase(field)) {
				return values[i] == null ? null : values[i].toString();
			}
		}
		throw new IllegalArgumentException("no field " + field);
	}
}
