package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

/**
 * Collection helpers of the ORM layer.
 */
public class CollectionUtils {

	/**
	 * True for null or a collection without elements.
	 */
	public static boolean isEmpty(Collection<?> c) {
		// Null counts as empty, so callers need no separate null check first.
		return c == null || c.isEmpty();
	}

	/**
	 * True for null or a map without entries.
	 */
	public static boolean isEmpty(Map<?, ?> m) {
		return m == null || m.isEmpty();
	}
}
