package kd.bos.dataentity.entity;

import java.util.Map;

/**
 * A value in several languages, keyed by language name ("zh_CN", "en_US", ...).
 */
public interface ILocaleValue<T> extends Map<String, T> {
	/**
	 * The value in the current language.
	 */
	T getLocaleValue();

	/**
	 * Writes under the current language only; setItem names the language.
	 */
	void setLocaleValue(T value);

	T getItem(String lang);

	void setItem(String lang, T value);
}
