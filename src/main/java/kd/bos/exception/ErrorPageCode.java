package kd.bos.exception;

/**
 * Codes of the error pages the client shows in place of a form.
 */
public class ErrorPageCode {
	/** The user may not open the form. */
	public static final String ERROR_403 = "403";
}
