package kd.bos.entity.property;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A date-time field. Its time zone is the one of its related organization field, if any; in a
 * date range its region type tells whether the range takes times (2) or dates only.
 */
public class DateTimeProp extends FieldProp {
	private String relateOrg;
	private int regionType;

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
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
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
