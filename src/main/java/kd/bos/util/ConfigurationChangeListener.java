package kd.bos.util;

/**
 * Told when a setting observed through ConfigurationUtil changes.
 */
public interface ConfigurationChangeListener {

	/**
	 * key is the name given to setProperty; newValue is null when the property was cleared.
	 */
	void onChange(Object key, Object newValue);
}
