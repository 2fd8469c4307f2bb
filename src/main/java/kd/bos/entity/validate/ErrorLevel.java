package kd.bos.entity.validate;

/**
 * How serious an operation or validation error is.
 */
public enum ErrorLevel {
	/**
	 * Listed from least to most serious.
	 */
	Warning,
	Error,
	FatalError
}
