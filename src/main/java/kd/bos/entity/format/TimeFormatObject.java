package kd.bos.entity.format;

/**
 * A user's time format, a java.text.SimpleDateFormat pattern such as "HH:mm:ss".
 */
public class TimeFormatObject {
	private String timeFormat = "HH:mm:ss";

	public String getTimeFormat() {
		return timeFormat;
	}

	/**
	 * Not checked here; a bad pattern fails when the SimpleDateFormat is built.
	 */
	public void setTimeFormat(String timeFormat) {
		this.timeFormat = timeFormat;
	}
}
