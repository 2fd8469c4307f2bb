/*
 * Holds a user's four format parts. FormatFactory.getFormat starts from a new one and replaces
 * only the parts found in the user's map, and FormatFactory.get reads the part for the kind asked
 * for.
 */
package kd.bos.entity.format;

/**
 * A user's formats for numbers, currencies, dates and times; a part that is not set keeps its defaults.
 */
public class FormatObject {
	/**
	 * Each part starts as a default object, so a part the user never set still formats: "."
	 * decimals and "," grouping by 3, two currency decimals, "yyyy-MM-dd" and "HH:mm:ss".
	 */
	private NumberFormatObject numberFormat = new NumberFormatObject();
	private CurrencyFormatObject currencyFormat = new CurrencyFormatObject();
	private DateFormatObject dateFormat = new DateFormatObject();
	private TimeFormatObject timeFormat = new TimeFormatObject();

	public NumberFormatObject getNumberFormat() {
		return numberFormat;
	}

	public void setNumberFormat(NumberFormatObject numberFormat) {
		this.numberFormat = numberFormat;
	}

	public CurrencyFormatObject getCurrencyFormat() {
		return currencyFormat;
	}

	public void setCurrencyFormat(CurrencyFormatObject currencyFormat) {
		this.currencyFormat = currencyFormat;
	}

	public DateFormatObject getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(DateFormatObject dateFormat) {
		this.dateFormat = dateFormat;
	}

	public TimeFormatObject getTimeFormat() {
		return timeFormat;
	}

	public void setTimeFormat(TimeFormatObject timeFormat) {
		this.timeFormat = timeFormat;
	}
}
