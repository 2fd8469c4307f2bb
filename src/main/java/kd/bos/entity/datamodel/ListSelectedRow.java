package kd.bos.entity.datamodel;

/**
 * A row picked in a list: the record's primary key, number and name, and whether it stands for an entry row
 * of the list rather than a whole record.
 */
public class ListSelectedRow {
	private Object primaryKeyValue;
	/**
	 * True when the key is that of an entry row of the list, not of a record.
	 */
	private boolean entryRow;
	private String number;
	private String name;

	public ListSelectedRow() {
	}

	/**
	 * Number and name stay null until set.
	 */
	public ListSelectedRow(Object primaryKeyValue, boolean entryRow) {
		this.primaryKeyValue = primaryKeyValue;
		this.entryRow = entryRow;
	}

	public Object getPrimaryKeyValue() {
		return primaryKeyValue;
	}

	public boolean isEntryRow() {
		return entryRow;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
