package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

/**
 * An item of a combo field: the value kept and the caption shown.
 */
public class ComboItem {
	/**
	 * The caption may be null; ComboProp then shows the value itself.
	 */
	private String value;
	private LocaleString caption;

	public String getValue() {
		return value;
	}

	public LocaleString getCaption() {
		return caption;
	}
}
