package kd.bos.entity.format;

/**
 * A user's currency format: a number format with the currency symbol put before the amount, two decimals
 * unless set otherwise.
 */
public class CurrencyFormatObject extends NumberFormatObject {
	/**
	 * Empty by default, so amounts get no symbol, only a "-" before negatives.
	 */
	private String currencySymbols = "";

	public CurrencyFormatObject() {
		// Two decimals by default; a loaded format may set its own minimum.
		setMinimumFractionDigits(2);
	}

	public String getCurrencySymbols() {
		return currencySymbols;
	}

	public void setCurrencySymbols(String currencySymbols) {
		this.currencySymbols = currencySymbols;
	}
}
