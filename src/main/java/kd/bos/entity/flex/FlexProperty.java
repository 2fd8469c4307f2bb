package kd.bos.entity.flex;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A flex property (metadata): one dimension of a flex type, stored in flex values under its flex field. Its
 * value is a basedata record, an assistant data record of a group, or a text.
 */
public class FlexProperty {
	/** Value type: a basedata record of the entity named by the value source. */
	public static final String VALUETYPE_BASEDATA = "1";
	/** Value type: an assistant data record of the group whose id is the value source. */
	public static final String VALUETYPE_ASSISTANT = "2";
	/** Value type: a text. */
	public static final String VALUETYPE_TEXT = "3";

	/**
	 * Matched against the ids passed to getBasedataPropFlexEntityType.
	 */
	private long id;
	private int flexTypeId;
	private String flexField;
	private LocaleString name;
	private String valueType;
	/**
	 * Depends on the value type: a basedata entity number or an assistant group id; text
	 * properties do not use it.
	 */
	private String valueSource;
	/**
	 * Defaults to number and name, so a basedata field shows both unless set otherwise.
	 */
	private DisplayStyle displayStyle = DisplayStyle.NumberAndName;
	private boolean mustInput;

	public long getId() {
		return id;
	}

	public int getFlexTypeId() {
		return flexTypeId;
	}

	/**
	 * The key of this property in stored flex values, unique over all flex types (e.g. "f0001").
	 */
	public String getFlexField() {
		return flexField;
	}

	public LocaleString getName() {
		return name;
	}

	/**
	 * One of VALUETYPE_BASEDATA, VALUETYPE_ASSISTANT, VALUETYPE_TEXT.
	 */
	public String getValueType() {
		return valueType;
	}

	public String getValueSource() {
		return valueSource;
	}

	public DisplayStyle getDisplayStyle() {
		return displayStyle;
	}

	public boolean isMustInput() {
		return mustInput;
	}

	/**
	 * How a basedata value is shown: which of its properties.
	 */
	public enum DisplayStyle {
		/**
		 * Each display property is a comma-separated list of basedata property names, given to the
		 * field as its displayProp.
		 */
		Number("number"), Name("name"), NumberAndName("number,name");

		private final String displayProperty;

		DisplayStyle(String displayProperty) {
			this.displayProperty = displayProperty;
		}

		/**
		 * The display property of the basedata field built for the flex property.
		 */
		public String getDisplayProperty() {
			return displayProperty;
		}
	}
}
