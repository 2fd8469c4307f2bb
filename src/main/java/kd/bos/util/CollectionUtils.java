/*
 * Null counts as empty, so callers need no separate null check.
 */
package kd.bos.util;

import java.util.Collection;

/**
 * Null-safe checks on collections.
 */
public class CollectionUtils {

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean isNotEmpty(Collection<?> c) {
		return !isEmpty(c);
	}
}
