package kd.bos.util;

/**
 * Creates the platform's thread-local variables.
 */
public class ThreadLocals {

	public static <T> ThreadLocal<T> create() {
		// A new, separate variable on each call; get() returns null until it is set.
		return new ThreadLocal<>();
	}
}
