package kd.bos.form.events;

import java.util.EventObject;
import java.util.Map;

/**
 * Raised by a mobile view when the device reports its location together with its time zone, as
 * the client sent them.
 */
public class TimeZoneLocationEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * The map is held as passed, not copied, so changes to it show through to every listener.
	 */
	private final Map<String, Object> timeZoneInfo;

	public TimeZoneLocationEvent(Object source, Map<String, Object> timeZoneInfo) {
		super(source);
		this.timeZoneInfo = timeZoneInfo;
	}

	public Map<String, Object> getTimeZoneInfo() {
		return timeZoneInfo;
	}
}
