/*
 * Raises business errors through KDException, so the message is always the code's pattern filled
 * with the arguments.
 */
package kd.bos.exception;

/**
 * A business error shown to the user.
 */
public class KDBizException extends KDException {
	private static final long serialVersionUID = 1L;

	/**
	 * The text fills the bare "{0}" of the bos code.
	 */
	public KDBizException(String message) {
		super(BosErrorCode.bOS, message);
	}

	public KDBizException(ErrorCode errorCode, Object... args) {
		super(errorCode, args);
	}

	public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(cause, errorCode, args);
	}
}
