package kd.bos.service;

import java.util.Calendar;
import java.util.Date;

/**
 * The clock of a view, read from the system clock in the system time zone (InteTimeZone).
 */
public class TimeService implements ITimeService {

	@Override
	public Date getCurrentSystemTime() {
		return new Date();
	}

	@Override
	public Date today() {
		// Midnight in the system time zone rather than the JVM default, so the day boundary
		// follows the platform's clock.
		Calendar cal = Calendar.getInstance(InteTimeZone.getSysTimeZone().getTimeZone());
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
}
