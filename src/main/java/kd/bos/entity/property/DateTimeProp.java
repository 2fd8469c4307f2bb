package kd.bos.entity.property;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.service.InteTimeZone;

/**
 * A date-time field. Its time zone is the one of its related organization field, if any; in a
 * date range its region type tells whether the range takes times (2) or dates only.
 */
public class DateTimeProp extends FieldProp {
	private String relateOrg;
	/**
	 * 0 when unset, so a range takes dates only unless set to 2.
	 */
	private int regionType;
	private int timeZoneTransType;

	/**
	 * The name of the organization field whose time zone the value is shown in, or null.
	 */
	public String getRelateOrg() {
		return relateOrg;
	}

	public int getRegionType() {
		return regionType;
	}

	/**
	 * The format the value is shown in.
	 */
	public SimpleDateFormat getDateFormat() {
		// A new format on each call, since SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * How the value's time zone is chosen (see InteTimeZone.TransType).
	 */
	public int getTimeZoneTransType() {
		return timeZoneTransType;
	}

	/**
	 * The time zone the value is shown in for an organization: the system's, organizations carrying
	 * no zone of their own here.
	 */
	public InteTimeZone getTimeZone(long orgId) {
		return InteTimeZone.getSysTimeZone();
	}

	@Override
	public Class<?> getPropertyType() {
		return Date.class;
	}

	@Override
	public String getFilterControlType() {
		return "date";
	}
}
