package kd.bos.entity.format;

/**
 * A user's date format, a java.text.SimpleDateFormat pattern such as "yyyy-MM-dd".
 */
public class DateFormatObject {
	private String dateFormat = "yyyy-MM-dd";

	public DateFormatObject() {
	}

	/**
	 * The pattern is kept as given; a bad one fails only when a SimpleDateFormat is built from it.
	 */
	public DateFormatObject(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public String getDateFormat() {
		return dateFormat;
	}
}
