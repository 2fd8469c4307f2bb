package kd.bos.entity.property;

/**
 * A field that picks base data records.
 */
public interface IBasedataField extends IFieldHandle {
	/**
	 * The id of the base data entity picked from.
	 */
	String getBaseEntityId();

	/**
	 * The name of the organization field whose value limits the records that may be picked, or null.
	 */
	String getOrgProp();
}
