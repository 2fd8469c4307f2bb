package kd.bos.entity.property;

/**
 * A field that picks records of a bill.
 */
public interface IRefBillField extends IFieldHandle {
	/**
	 * The id of the bill entity picked from.
	 */
	String getBillEntityId();

	/**
	 * The name of the organization field whose value limits the bills that may be picked, or null.
	 */
	String getOrgProp();
}
