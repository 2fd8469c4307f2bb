package kd.bos.entity.property.entryfilter;

/**
 * The sort a user set on an entry grid column: the field, the direction (1 ascending, 2 descending) and, for a
 * basedata field, the display properties sorted by.
 */
public class EntrySortItemInfo {
	private String sortColumnName;
	/**
	 * 0 until set, which is neither ascending (1) nor descending (2).
	 */
	private int sortStyle;
	/**
	 * Null until setDisplayProps is called.
	 */
	private String[] displayProps;

	public String getSortColumnName() {
		return sortColumnName;
	}

	public void setSortColumnName(String sortColumnName) {
		this.sortColumnName = sortColumnName;
	}

	public int getSortStyle() {
		return sortStyle;
	}

	public void setSortStyle(int sortStyle) {
		this.sortStyle = sortStyle;
	}

	public String[] getDisplayProps() {
		return displayProps;
	}

	public void setDisplayProps(String[] displayProps) {
		this.displayProps = displayProps;
	}
}
