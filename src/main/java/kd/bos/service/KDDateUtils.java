package kd.bos.service;

import java.util.Calendar;
import java.util.Date;

/**
 * The current day and moment.
 */
public class KDDateUtils {

	/**
	 * Today at midnight.
	 */
	public static Date today() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	public static Date now() {
		return new Date();
	}
}
