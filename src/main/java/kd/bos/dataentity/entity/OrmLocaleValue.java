package kd.bos.dataentity.entity;

/**
 * The value of a multi-language text field of a data entity, one text per language.
 */
public class OrmLocaleValue extends LocaleValue<String> implements ILocaleString {
	private static final long serialVersionUID = 1L;

	public OrmLocaleValue() {
	}

	public OrmLocaleValue(String value) {
		super(value);
	}

	/**
	 * True when no language holds a non-blank text.
	 */
	@Override
	public boolean isEmpty() {
		// Overrides the map's own emptiness. A map holding only blank or null texts counts as
		// empty even though its size is not zero.
		for (String text : values()) {
			if (text != null && !text.trim().isEmpty()) {
				return false;
			}
		}
		return true;
	}
}
