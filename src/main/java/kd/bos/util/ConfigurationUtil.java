package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Settings kept in the JVM's system properties, with listeners told when one is changed through
 * setProperty.
 */
public class ConfigurationUtil {
	private static final Map<String, List<ConfigurationChangeListener>> listeners = new ConcurrentHashMap<>();

	public static void observeChange(String key, ConfigurationChangeListener listener) {
		// CopyOnWriteArrayList lets listeners be added while setProperty iterates without a
		// ConcurrentModificationException.
		listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
	}

	/**
	 * Sets the system property (null clears it), then tells the key's listeners.
	 */
	public static void setProperty(String key, String value) {
		// System.setProperty rejects a null value, so null clears the property instead.
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
		// Listeners run on the caller's thread after the property changes, so they read the new
		// value; one that throws stops the rest.
		for (ConfigurationChangeListener listener : listeners.getOrDefault(key, new CopyOnWriteArrayList<>())) {
			listener.onChange(key, value);
		}
	}
}
