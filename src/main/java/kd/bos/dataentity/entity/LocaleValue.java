package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.lang.Lang;

/**
 * A value in several languages, keyed by language name; the current language is the request's.
 */
public class LocaleValue<T> extends HashMap<String, T> implements ILocaleValue<T> {
	private static final long serialVersionUID = 1L;

	public LocaleValue() {
	}

	/**
	 * A value in the current language.
	 */
	public LocaleValue(T value) {
		// Stored under the language current at construction.
		setLocaleValue(value);
	}

	@Override
	public T getItem(String lang) {
		return get(lang);
	}

	@Override
	public void setItem(String lang, T value) {
		put(lang, value);
	}

	/**
	 * The value in the current language, else the Chinese one.
	 */
	@Override
	public T getLocaleValue() {
		T value = get(Lang.get().toString());
		// Falls back to the Chinese text only when the current language has no text or a null one.
		return value != null ? value : get(Lang.zh_CN.toString());
	}

	@Override
	public void setLocaleValue(T value) {
		// Replaces only the current language's text; the other languages stay.
		put(Lang.get().toString(), value);
	}

	/**
	 * The value in the default language, Chinese.
	 */
	public T getDefaultItem() {
		return get(Lang.zh_CN.toString());
	}

	@Override
	public String toString() {
		T value = getLocaleValue();
		// Never null: an absent text prints as the empty string.
		return value == null ? "" : value.toString();
	}
}
