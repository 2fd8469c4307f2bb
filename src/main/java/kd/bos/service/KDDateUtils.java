package kd.bos.service;

import java.util.Date;

/**
 * The current day and moment, as the views' clock (TimeService) gives them.
 */
public class KDDateUtils {

	/**
	 * Today at midnight.
	 */
	public static Date today() {
		// Each call reads the clock anew; two calls may fall on different days.
		return new TimeService().today();
	}

	public static Date now() {
		return new TimeService().getCurrentSystemTime();
	}
}
