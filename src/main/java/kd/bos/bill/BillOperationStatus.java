package kd.bos.bill;

/**
 * The status a bill is shown in. The value is the bit of the status in a field's lock and
 * visibility flags (bit 3 of a column's visibility flags is its "visible" bit, so no status has 3).
 */
public enum BillOperationStatus {
	ADDNEW(0),
	EDIT(1),
	VIEW(2),
	SUBMIT(4),
	/**
	 * Values skip 3, which is the column's visible bit in the flags.
	 */
	AUDIT(5);

	private final int value;

	BillOperationStatus(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * The form status that shows a bill in this status: new bills are added, viewed ones viewed,
	 * the others edited (as far as their lock flags allow).
	 */
	public OperationStatus toOperationStatus() {
		// SUBMIT and AUDIT both open as EDIT. Only their lock flags tell them apart from EDIT.
		if (this == ADDNEW) {
			return OperationStatus.ADDNEW;
		}
		return this == VIEW ? OperationStatus.VIEW : OperationStatus.EDIT;
	}
}
