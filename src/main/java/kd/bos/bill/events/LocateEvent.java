package kd.bos.bill.events;

import java.util.EventObject;
import java.util.Map;

/**
 * Raised by a mobile view when the device reports its location (longitude, latitude, address, as
 * the client sent them).
 */
public class LocateEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final Map<String, Object> locationInfo;

	public LocateEvent(Object source, Map<String, Object> locationInfo) {
		super(source);
		// The map is kept as given, so later changes to the caller's map show here.
		this.locationInfo = locationInfo;
	}

	public Map<String, Object> getLocationInfo() {
		return locationInfo;
	}
}
