package kd.bos.bill;

/**
 * The status a form is open in: adding a new record, editing or viewing an existing one.
 */
public enum OperationStatus {
	/**
	 * The first three values match those of BillOperationStatus.
	 */
	ADDNEW(0),
	EDIT(1),
	VIEW(2);

	private final int value;

	OperationStatus(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * The status of the given value.
	 * @throws IllegalArgumentException when no status has that value
	 */
	public static OperationStatus forValue(int value) {
		// Values 3 and above have no form status and throw. For example, forValue(5) fails even
		// though AUDIT is 5.
		for (OperationStatus s : values()) {
			if (s.value == value) {
				return s;
			}
		}
		throw new IllegalArgumentException("unknown operation status " + value);
	}
}
