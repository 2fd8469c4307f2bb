package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Text of exceptions.
 */
public class ExceptionUtils {

	/**
	 * The exception's stack trace, causes included, as printed by printStackTrace.
	 */
	public static String getExceptionStackTraceMessage(Throwable e) {
		StringWriter out = new StringWriter();
		// printStackTrace includes causes and suppressed exceptions; e must not be null.
		e.printStackTrace(new PrintWriter(out));
		return out.toString();
	}
}
