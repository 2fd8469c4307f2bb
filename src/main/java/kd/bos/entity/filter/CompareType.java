package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A compare operator the client's filters name by id, with its QFilter operator. The ids are this platform's:
 * "67" =, "83" !=, "17" &gt;, "39" &gt;=, "15" &lt;, "16" &lt;=, "59" contains, "58" does not contain.
 */
public class CompareType {
	/**
	 * Filled once by the static block; create adds nothing to it.
	 */
	private static final Map<String, CompareType> ALL = new LinkedHashMap<>();
	static {
		add("67", "=");
		add("83", "!=");
		add("17", ">");
		add("39", ">=");
		add("15", "<");
		add("16", "<=");
		add("59", "like");
		add("58", "not like");
	}

	private String id;
	private String operator;

	private CompareType() {
	}

	private static void add(String id, String operator) {
		ALL.put(id, create(id, operator));
	}

	/** The compare type with the id, or null. */
	public static CompareType get(String id) {
		return ALL.get(id);
	}

	/** The compare types of the ids, in that order. */
	static List<CompareType> of(String... ids) {
		List<CompareType> list = new ArrayList<>(ids.length);
		for (String id : ids) {
			list.add(ALL.get(id));
		}
		return list;
	}

	/** The compare type of the id among the given ones, or null. */
	static CompareType find(List<CompareType> compareTypes, String id) {
		for (CompareType compareType : compareTypes) {
			if (compareType.getId().equals(id)) {
				return compareType;
			}
		}
		return null;
	}

	public String getId() {
		return id;
	}

	/**
	 * Whether a row of this compare type needs a value: every compare type here does.
	 */
	public boolean isNeedInput() {
		return true;
	}

	/**
	 * Whether the compare takes several values (= and != become in and not in).
	 */
	public boolean isMulti() {
		// Only = and != take several values; like, not like and the range operators take one.
		return "=".equals(operator) || "!=".equals(operator);
	}

	/** The compare type of another id with the operator, for compare types kept outside this list. */
	public static CompareType create(String id, String operator) {
		CompareType ct = new CompareType();
		ct.id = id;
		ct.operator = operator;
		return ct;
	}

	/** The operator, as QFilter takes it. */
	public String getOperator() {
		return operator;
	}

	/**
	 * Whether the value meets the operator against the given value: a basedata value is taken by its number and
	 * name (either may match), numbers compare as numbers, dates as dates, the rest as text; a collection of
	 * given values matches when any of them does.
	 */
	public boolean test(Object value, Object given) {
		if (given instanceof Collection) {
			// For a collection, a negative operator must hold against every given value. With
			// value 2: != [1, 2] is false, = [1, 2] is true.
			boolean negative = operator.startsWith("not") || "!=".equals(operator);
			for (Object g : (Collection<?>) given) {
				if (test(value, g) != negative) {
					return !negative;
				}
			}
			return negative;
		}
		if (value instanceof DynamicObject) {
			DynamicObject obj = (DynamicObject) value;
			List<Object> texts = new ArrayList<>(2);
			// Only the properties the object has are tried. The primary key comes after them, so a
			// filter on the key matches too.
			for (String p : Arrays.asList("number", "name")) {
				if (obj.containsProperty(p)) {
					texts.add(obj.get(p));
				}
			}
			texts.add(obj.getPkValue());
			// With a negative operator, a match on any one of number, name or key makes the test
			// fail.
			boolean negative = operator.startsWith("not") || "!=".equals(operator);
			for (Object text : texts) {
				if (test(text, given) != negative) {
					return !negative;
				}
			}
			return negative;
		}
		switch (operator) {
		case "like":
			// A plain substring test with no wildcards; null on either side never matches.
			return value != null && given != null && value.toString().contains(given.toString());
		case "not like":
			// Null on either side counts as not containing.
			return value == null || given == null || !value.toString().contains(given.toString());
		case "=":
			// Two empty values compare equal, so null = "" and null = " " both hold.
			return compare(value, given) == 0;
		case "!=":
			return compare(value, given) != 0;
		default:
			// An empty side fails every range compare, even though compare would order it lowest.
			if (isEmpty(value) || isEmpty(given)) {
				return false;
			}
			int c = compare(value, given);
			return ">".equals(operator) ? c > 0 : ">=".equals(operator) ? c >= 0 : "<".equals(operator) ? c < 0 : c <= 0;
		}
	}

	private static boolean isEmpty(Object value) {
		// Whitespace-only text counts as empty. An empty collection prints as "[]", which is not
		// blank, hence the extra check.
		return value == null || value.toString().trim().isEmpty()
				|| value instanceof Collection && ((Collection<?>) value).isEmpty();
	}

	/** Orders two values: empty values (null or blank) are equal to each other and below all others. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int compare(Object a, Object b) {
		if (isEmpty(a) || isEmpty(b)) {
			// compare(null, 5) is -1, compare(5, "") is 1, and compare(null, "") is 0.
			return Boolean.compare(!isEmpty(a), !isEmpty(b));
		}
		// One Date side is enough: the other side is parsed as a date, and text that cannot be
		// parsed throws.
		if (a instanceof Date || b instanceof Date) {
			return Long.compare(toMillis(a), toMillis(b));
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			// "1" and "true" in any case are true; anything else is false.
			return Boolean.compare(toBoolean(a), toBoolean(b));
		}
		// compareTo ignores scale, so 1.0 equals 1. Text that parses as a number compares as one,
		// so "10" is above "9".
		BigDecimal na = toNumber(a);
		BigDecimal nb = toNumber(b);
		if (na != null && nb != null) {
			return na.compareTo(nb);
		}
		// Same-class Comparable values use their own order; mixed types fall back to comparing
		// text.
		if (a instanceof Comparable && a.getClass().isInstance(b)) {
			return ((Comparable) a).compareTo(b);
		}
		return a.toString().compareTo(b.toString());
	}

	private static boolean toBoolean(Object v) {
		return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || Boolean.parseBoolean(v.toString());
	}

	private static long toMillis(Object v) {
		if (v instanceof Date) {
			return ((Date) v).getTime();
		}
		String s = v.toString().trim();
		try {
			// Text longer than the 10 characters of yyyy-MM-dd is read as a date with time. Each
			// call builds a new SimpleDateFormat, since one instance must not be shared across
			// threads. Parsing uses the default time zone.
			return new java.text.SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s)
					.getTime();
		} catch (java.text.ParseException e) {
			throw new IllegalArgumentException("not a date: " + s, e);
		}
	}

	private static BigDecimal toNumber(Object v) {
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Number) {
			// Built from toString, so a double keeps its printed digits: 0.1 gives 0.1, not its
			// binary expansion.
			return new BigDecimal(v.toString());
		}
		try {
			return new BigDecimal(v.toString().trim());
		} catch (NumberFormatException e) {
			// Null for text that is no number, which lets compare fall back to other orders.
			return null;
		}
	}
}
