package kd.bos.entity.property.entryfilter;

/**
 * One filter a user set on an entry grid column: the field, the value (a text, or a list of values), the compare
 * type id (see kd.bos.entity.filter.CompareType) and, for a basedata field, the display properties compared.
 */
public class EntryFilterItemInfo {
	private String propName;
	/**
	 * Object because it is either a text or a list of values; callers must check which before use.
	 */
	private Object value;
	private String compareType;
	/**
	 * Null until setDisplayProps is called; neither constructor sets it.
	 */
	private String[] displayProps;

	public EntryFilterItemInfo() {
	}

	public EntryFilterItemInfo(String propName, Object value, String compareType) {
		this.propName = propName;
		this.value = value;
		this.compareType = compareType;
	}

	public String getPropName() {
		return propName;
	}

	public Object getValue() {
		return value;
	}

	public String getCompareType() {
		return compareType;
	}

	public String[] getDisplayProps() {
		return displayProps;
	}

	public void setDisplayProps(String[] displayProps) {
		this.displayProps = displayProps;
	}
}
