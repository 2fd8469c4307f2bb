package kd.bos.entity.property;

import java.text.SimpleDateFormat;

/**
 * A date field: a date-time field that holds the day only.
 */
public class DateProp extends DateTimeProp {

	@Override
	public SimpleDateFormat getDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd");
	}
}
