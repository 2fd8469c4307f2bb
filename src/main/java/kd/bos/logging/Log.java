package kd.bos.logging;

/**
 * The platform's logger. Messages may carry "{}" placeholders, filled from the arguments in order.
 */
public interface Log {
	void info(String msg, Object... args);

	void warn(String msg, Object... args);

	void error(String msg, Object... args);

	void error(Throwable t);

	void debug(String msg, Object... args);

	/**
	 * Lets callers skip building debug arguments that would not be written.
	 */
	boolean isDebugEnabled();
}
