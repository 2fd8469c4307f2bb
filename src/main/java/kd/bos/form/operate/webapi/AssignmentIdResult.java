package kd.bos.form.operate.webapi;

/**
 * The primary key a basedata value of a Web-API import resolved to, and whether an error was reported instead.
 */
public class AssignmentIdResult {
	private final Object id;
	private final boolean containsError;

	/**
	 * Both values are fixed at construction and never change afterwards.
	 */
	public AssignmentIdResult(Object id, boolean containsError) {
		this.id = id;
		this.containsError = containsError;
	}
}
