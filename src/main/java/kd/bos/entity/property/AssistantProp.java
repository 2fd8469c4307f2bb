package kd.bos.entity.property;

/**
 * A field that refers to an assistant data record (an item of a list kept by the users).
 */
public class AssistantProp extends BasedataProp {
	/** The id of the assistant data type (group) whose records the field refers to. */
	private String asstTypeId;

	/**
	 * Null when the field names no assistant data type.
	 */
	public String getAsstTypeId() {
		return asstTypeId;
	}
}
