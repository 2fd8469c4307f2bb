package kd.bos.dataentity.entity;

import java.util.Map;

/**
 * A text in several languages, keyed by language name ("zh_CN", "en_US", ...).
 */
public class LocaleString extends LocaleValue<String> implements ILocaleString {
	private static final long serialVersionUID = 1L;

	public LocaleString() {
	}

	public LocaleString(String value) {
		super(value);
	}

	/**
	 * A text in one language: the value's text.
	 */
	public LocaleString(String lang, Object value) {
		// Any value is kept as its text. A null value keeps the language mapped to null.
		put(lang, value == null ? null : value.toString());
	}

	/**
	 * The texts of a map of language name to text; null for a null map.
	 */
	public static LocaleString fromMap(Map<String, Object> map) {
		if (map == null) {
			return null;
		}
		LocaleString text = new LocaleString();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			// Values of other types become their text, so numbers in the map come out as text.
			text.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
		}
		return text;
	}
}
