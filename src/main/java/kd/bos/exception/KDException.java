package kd.bos.exception;

import java.text.MessageFormat;

/**
 * A platform exception that carries an error code; its message is the code's pattern filled with
 * the arguments.
 */
public class KDException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final ErrorCode errorCode;

	public KDException(ErrorCode errorCode, Object... args) {
		this(null, errorCode, args);
	}

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(format(errorCode, args), cause);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	private static String format(ErrorCode errorCode, Object[] args) {
		if (args == null || args.length == 0) {
			// With no arguments only "{0}" is removed; any other placeholder, such as "{1}", stays
			// in the text.
			return errorCode.getMessage().replace("{0}", "");
		}
		// Quotes are doubled so MessageFormat keeps them: pattern "it's {0}" with argument x gives
		// "it's x".
		return MessageFormat.format(errorCode.getMessage().replace("'", "''"), args);
	}
}
