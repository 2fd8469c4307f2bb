package kd.bos.algo;

/**
 * One row of a DataSet: the values of its fields, in the order the query selected them.
 */
public class Row {
	private final Object[] values;
	private final String[] fieldNames;

	/**
	 * A row whose fields can also be read by name.
	 */
	public Row(String[] fieldNames, Object[] values) {
		// Values and names are matched by position. Both arrays are kept as given, not copied.
		this.values = values;
		this.fieldNames = fieldNames;
	}

	/**
	 * The value of the field at the index (0-based).
	 */
	public Object get(int index) {
		return values[index];
	}

	/**
	 * The value of the field with the name (any case).
	 */
	public Object get(String field) {
		// Names match ignoring case. When two fields share a name, the first one wins.
		for (int i = 0; i < fieldNames.length; i++) {
			if (fieldNames[i].equalsIgnoreCase(field)) {
				return values[i];
			}
		}
		// An unknown name throws instead of giving null.
		throw new IllegalArgumentException("no field " + field);
	}

	/**
	 * The value of the field as text; null stays null.
	 */
	public String getString(String field) {
		Object value = get(field);
		return value == null ? null : value.toString();
	}
}
