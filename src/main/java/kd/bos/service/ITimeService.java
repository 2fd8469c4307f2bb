package kd.bos.service;

import java.util.Date;

/**
 * A view's clock: the current time and day in the system time zone.
 */
public interface ITimeService {

	/**
	 * The current moment; a Date has no zone, only its display does.
	 */
	Date getCurrentSystemTime();

	/**
	 * The start (00:00) of the current day in the system time zone.
	 */
	Date today();
}
