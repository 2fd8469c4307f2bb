package kd.bos.entity.property;

import java.text.SimpleDateFormat;

/**
 * A date field: a date-time field whose value is a day, shown without the time.
 */
public class DateProp extends DateTimeProp {

	/**
	 * A new format on each call, since SimpleDateFormat is not thread-safe.
	 */
	@Override
	public SimpleDateFormat getDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd");
	}
}
