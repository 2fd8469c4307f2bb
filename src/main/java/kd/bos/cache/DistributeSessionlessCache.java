package kd.bos.cache;

/**
 * A region of the distributed cache server, shared by all servers and kept apart from sessions.
 * A key holds a value or a type: a map of fields to values.
 */
public interface DistributeSessionlessCache {

	/**
	 * The value of the key, or null.
	 */
	Object get(String key);

	/**
	 * The value of a field of the type, or null.
	 */
	Object get(String type, String field);

	/**
	 * Sets a field of the type, making the type when missing.
	 */
	void put(String type, String field, String value);

	/**
	 * Removes the keys, types included.
	 */
	void remove(String... keys);

	/**
	 * Sets the value of the key for the seconds given, and counts the key among the keys of the type.
	 */
	void put(String type, String key, String value, int timeout);

	/**
	 * Removes the keys counted among the type's keys.
	 */
	void removeType(String type);
}
