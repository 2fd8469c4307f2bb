package kd.bos.entity.property;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;

/**
 * A time-of-day field, held as seconds since midnight.
 */
public class TimeProp extends FieldProp {

	@Override
	public Class<?> getPropertyType() {
		return Integer.class;
	}

	@Override
	public String getFilterControlType() {
		return "time";
	}

	/**
	 * The seconds since midnight of a time typed as "HH:mm" or "HH:mm:ss"; digits are taken as
	 * seconds, a number or a blank value is kept. Other text throws a KDBizException naming the
	 * field.
	 */
	public static Object timeToSecond(Object value, String propName) {
		// Null, numbers and blank text pass through unchanged, so stored seconds can be fed back
		// in.
		if (value == null || value instanceof Number || value.toString().trim().isEmpty()) {
			return value;
		}
		String text = value.toString().trim();
		// Up to nine digits always fits an int (999,999,999 < 2,147,483,647).
		if (text.matches("\\d{1,9}")) {
			return Integer.valueOf(text);
		}
		if (text.matches("\\d{1,2}:\\d{1,2}(:\\d{1,2})?")) {
			String[] parts = text.split(":");
			// "08:30" gives 8*3600 + 30*60 = 30600. "08:30:15" adds the seconds for 30615.
			int seconds = Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60;
			return parts.length == 3 ? seconds + Integer.parseInt(parts[2]) : seconds;
		}
		throw new KDBizException(BosErrorCode.parse, String.format(
				ResManager.loadKDString("字段%1$s的时间%2$s格式不正确。", "TimeProp_0", "bos-entity-core"), propName, value));
	}
}
