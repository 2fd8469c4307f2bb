package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A property holding a plain value (text, number, date, ...). A value set is converted to the
 * property's type, so text from the client or numbers read from JSON come out typed.
 */
public class DynamicSimpleProperty extends DynamicProperty {
	private boolean primaryKey;

	public DynamicSimpleProperty() {
	}

	public DynamicSimpleProperty(String name, boolean primaryKey) {
		super(name, null);
		this.primaryKey = primaryKey;
	}

	/**
	 * Whether this property holds the primary key of its entity.
	 */
	public boolean isPrimaryKey() {
		return primaryKey;
	}

	/**
	 * The SQL type (java.sql.Types) of the values, from the property type.
	 */
	public int getDbType() {
		// The inherited property type is Object, which maps to VARCHAR unless a subclass narrows
		// it.
		Class<?> type = getPropertyType();
		if (type == Long.class) {
			return Types.BIGINT;
		} else if (type == Integer.class) {
			return Types.INTEGER;
		} else if (type == BigDecimal.class) {
			return Types.DECIMAL;
		} else if (type == Date.class) {
			return Types.TIMESTAMP;
		} else if (type == Boolean.class) {
			return Types.BOOLEAN;
		}
		return Types.VARCHAR;
	}

	@Override
	public void setValue(Object dataEntity, Object value) {
		super.setValue(dataEntity, toPropertyType(value));
	}

	/**
	 * The value converted to the property type; blank text is null for a type other than text.
	 * Dates are read from "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" or milliseconds.
	 */
	protected Object toPropertyType(Object value) {
		Class<?> type = getPropertyType();
		// With the inherited Object type, every non-null value passes through unchanged.
		if (value == null || type.isInstance(value)) {
			return value;
		}
		if (type == String.class) {
			// Text is kept as given, untrimmed; trimming applies only to parsed types.
			return value.toString();
		}
		String text = value.toString().trim();
		if (text.isEmpty()) {
			// Blank text becomes null, so an empty input clears a number or date instead of
			// failing.
			return null;
		}
		if (type == BigDecimal.class) {
			return new BigDecimal(text);
		} else if (type == Long.class) {
			// A Number is truncated: 3.9 gives 3.
			return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
		} else if (type == Integer.class) {
			return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
		} else if (type == Boolean.class) {
			// Never throws: only "1", or "true" in any case, is true.
			return "1".equals(text) || Boolean.parseBoolean(text);
		} else if (type == Date.class) {
			// A Number is taken as milliseconds since the epoch.
			return value instanceof Number ? new Date(((Number) value).longValue()) : parseDate(text);
		}
		// Any other type keeps the value unconverted.
		return value;
	}

	private static Date parseDate(String text) {
		// The pattern is chosen by length: text of 10 characters or fewer is parsed as a date
		// only.
		String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
		try {
			// A new format on each call, since SimpleDateFormat is not thread-safe. Parsing uses
			// the default time zone.
			return new SimpleDateFormat(pattern).parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException("not a date: " + text, e);
		}
	}
}
