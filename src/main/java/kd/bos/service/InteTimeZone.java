package kd.bos.service;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import kd.bos.session.SystemPropertyUtils;

/**
 * A time zone of the platform, in which dates are shown to users.
 */
public class InteTimeZone {
	/** Setting: the system time zone id (e.g. "Asia/Shanghai"); default: the JVM's zone. */
	public static final String SYS_TIMEZONE_KEY = "timezone.default";

	private final TimeZone timeZone;

	public InteTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	/**
	 * The system time zone of the current tenant.
	 */
	public static InteTimeZone getSysTimeZone() {
		String id = SystemPropertyUtils.getProptyByTenant(SYS_TIMEZONE_KEY);
		// An absent or blank id falls back to the JVM zone; an unknown id gives GMT, as
		// TimeZone.getTimeZone does.
		return new InteTimeZone(id == null || id.trim().isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(id.trim()));
	}

	/**
	 * The zone's id, as the client shows it ("Asia/Shanghai").
	 */
	public String getTimeZoneDesc() {
		return timeZone.getID();
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	/**
	 * The date as "yyyy-MM-dd HH:mm:ss" in this zone.
	 */
	public String format(Date date) {
		// A new format per call, since SimpleDateFormat is not thread-safe.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		fmt.setTimeZone(timeZone);
		return fmt.format(date);
	}

	/**
	 * The text read with the format as a time of this zone.
	 */
	public Date parse(String text, SimpleDateFormat format) throws ParseException {
		// Sets the zone on the caller's format, which keeps it afterwards.
		format.setTimeZone(timeZone);
		return format.parse(text);
	}

	/**
	 * How a date-time field's time zone is chosen, by its number: the user's (0), the organization's
	 * (1).
	 */
	public enum TransType {
		UserTimeZone, OrgTimeZone;

		public static TransType get(int value) {
			// The number is the constant's position, so reordering changes stored meanings; any
			// other number throws ArrayIndexOutOfBoundsException.
			return values()[value];
		}
	}
}
