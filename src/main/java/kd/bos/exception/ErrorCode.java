package kd.bos.exception;

/**
 * An error code and its message pattern, whose "{0}", "{1}", ... take the exception's arguments.
 */
public class ErrorCode {
	private final String code;
	/**
	 * A MessageFormat pattern; KDException doubles its single quotes, so they show literally.
	 */
	private final String message;

	public ErrorCode(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
