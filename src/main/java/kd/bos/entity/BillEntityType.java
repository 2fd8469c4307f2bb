package kd.bos.entity;

/**
 * The type of a bill: a main entity with a bill number and a bill status field.
 */
public class BillEntityType extends MainEntityType {
	/**
	 * These fields are null until set; there are no defaults, unlike the base data's number and
	 * name.
	 */
	private String billNo;
	private String billStatus;
	private String billType;

	/**
	 * The name of the bill number field.
	 */
	public String getBillNo() {
		return billNo;
	}

	/**
	 * The name of the bill status field, or null.
	 */
	public String getBillStatus() {
		return billStatus;
	}

	/**
	 * The name of the bill type field, or null.
	 */
	public String getBillType() {
		return billType;
	}
}
