package kd.bos.entity.format;

/**
 * The kinds of value formats a user format object describes.
 */
public enum FormatTypes {
	/**
	 * Any kind other than Currency, Date or Time gets the plain number formatter.
	 */
	Number, Currency, Date, Time
}
