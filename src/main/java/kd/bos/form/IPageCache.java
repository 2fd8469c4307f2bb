package kd.bos.form;

import java.util.Map;

/**
 * The string values a page keeps between requests (callback listeners, control settings, ...).
 */
public interface IPageCache {
	/** The value of the key, or null. */
	String get(String key);

	/**
	 * Only strings are kept; other values must be written as text first.
	 */
	void put(String key, String value);

	void put(Map<String, String> values);

	void remove(String key);
}
