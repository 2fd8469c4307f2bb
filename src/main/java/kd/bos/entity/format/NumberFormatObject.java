/*
 * Holds the number settings that FormatFactory.numberFormat turns into a DecimalFormat; the
 * currency format builds on them too.
 */
package kd.bos.entity.format;

/**
 * A user's number format: decimal and grouping separators and the grouping size.
 */
public class NumberFormatObject {
	/**
	 * Only the first character of each separator is used, and a null or empty one falls back to
	 * "." or ",".
	 */
	private String decimalSeparator = ".";
	private String groupingSeparator = ",";
	/**
	 * A size of 0 turns grouping off; 3 gives 1,234,567.
	 */
	private int groupingSize = 3;
	/**
	 * The fewest decimals shown, 0 by default; plain numbers allow up to max(10, this), so 12
	 * shows exactly 12.
	 */
	private int minimumFractionDigits;

	public String getDecimalSeparator() {
		return decimalSeparator;
	}

	public void setDecimalSeparator(String decimalSeparator) {
		this.decimalSeparator = decimalSeparator;
	}

	public String getGroupingSeparator() {
		return groupingSeparator;
	}

	public void setGroupingSeparator(String groupingSeparator) {
		this.groupingSeparator = groupingSeparator;
	}

	public int getGroupingSize() {
		return groupingSize;
	}

	public void setGroupingSize(int groupingSize) {
		this.groupingSize = groupingSize;
	}

	public int getMinimumFractionDigits() {
		return minimumFractionDigits;
	}

	public void setMinimumFractionDigits(int minimumFractionDigits) {
		this.minimumFractionDigits = minimumFractionDigits;
	}
}
