package kd.bos.utils;

import java.sql.Types;

/**
 * Converts values to the Java type of a column's SQL type (java.sql.Types).
 */
public class DbTypeConverter {

	/**
	 * The value as a Long (BIGINT), Integer (INTEGER) or String (VARCHAR); any other type, null or a value that is
	 * no number stays as given.
	 */
	public static Object safeConvert(int dbType, Object value) {
		// null stays null for every type.
		if (value == null) {
			return null;
		}
		try {
			switch (dbType) {
			case Types.BIGINT:
				// Trimmed first, so " 42 " gives 42L; an Integer is converted through its text.
				return value instanceof Long ? value : Long.valueOf(value.toString().trim());
			case Types.INTEGER:
				return value instanceof Integer ? value : Integer.valueOf(value.toString().trim());
			case Types.VARCHAR:
				return value.toString();
			default:
				return value;
			}
		} catch (NumberFormatException e) {
			// Text that does not parse is returned unchanged: "abc" for BIGINT stays "abc", and
			// "3000000000" for INTEGER stays a String.
			return value;
		}
	}
}
