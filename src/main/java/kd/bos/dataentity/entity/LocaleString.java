package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.lang.Lang;

/**
 * A text in several languages, keyed by language name ("zh_CN", "en_US", ...).
 */
public class LocaleString extends HashMap<String, String> {
	private static final long serialVersionUID = 1L;

	public LocaleString() {
	}

	public LocaleString(String value) {
		setLocaleValue(value);
	}

	public String getItem(String lang) {
		return get(lang);
	}

	/**
	 * The text in the current language, else the Chinese one.
	 */
	public String getLocaleValue() {
		String value = get(Lang.get().toString());
		return value != null ? value : get(Lang.zh_CN.toString());
	}

	public void setLocaleValue(String value) {
		put(Lang.get().toString(), value);
	}

	/**
	 * The text in the default language, Chinese.
	 */
	public String getDefaultItem() {
		return get(Lang.zh_CN.toString());
	}

	@Override
	public String toString() {
		String value = getLocaleValue();
		return value == null ? "" : value;
	}
}
