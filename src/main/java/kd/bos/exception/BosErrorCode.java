/*
 * Holds the platform's shared error codes as constants. Each pairs a code under the "bos" prefix
 * with a message pattern that KDException fills from the arguments it is given.
 */
package kd.bos.exception;

/**
 * The platform's error codes.
 */
public class BosErrorCode {
	/**
	 * The plain code: KDBizException(String) passes its text here, so the message is just that
	 * text.
	 */
	public static final ErrorCode bOS = new ErrorCode("bos", "{0}");
	public static final ErrorCode metaNotFound = new ErrorCode("bos.metaNotFound", "{0}");
	public static final ErrorCode oAuthSecurity = new ErrorCode("bos.oAuthSecurity", "{0}");
	public static final ErrorCode findPropertyFailed = new ErrorCode("bos.findPropertyFailed", "{0}");
	public static final ErrorCode conversionNotSupported = new ErrorCode("bos.conversionNotSupported", "{0}");
	/**
	 * The one pattern with two placeholders: with arguments "x" and "y" the message reads "x: y".
	 */
	public static final ErrorCode fieldNotExist = new ErrorCode("bos.fieldNotExist", "{0}: {1}");
	public static final ErrorCode variableNotValid = new ErrorCode("bos.variableNotValid", "{0}");
	public static final ErrorCode variableNotFound = new ErrorCode("bos.variableNotFound", "{0}");
	public static final ErrorCode nullError = new ErrorCode("bos.nullError", "{0}");
	public static final ErrorCode jSONParsing = new ErrorCode("bos.jSONParsing", "{0}");
	public static final ErrorCode parse = new ErrorCode("bos.parse", "{0}");
}
