/*
 * Null-tolerant string tests and edits. isEmpty and isBlank count null as empty. isBlank takes any
 * object and tests the text of its toString. equals and equalsIgnoreCase compare the texts of any
 * two CharSequences.
 */
package kd.bos.dataentity.utils;

/**
 * String helpers of the data entity layer.
 */
public class StringUtils {

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(CharSequence s) {
		return !isEmpty(s);
	}

	/**
	 * Whether the value is null or its text is only whitespace.
	 */
	public static boolean isBlank(Object value) {
		if (value == null) {
			// An empty text has no non-whitespace character, so it is blank too.
			return true;
		}
		String s = value.toString();
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isWhitespace(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static boolean isNotBlank(Object value) {
		return !isBlank(value);
	}

	public static boolean equals(CharSequence a, CharSequence b) {
		// Compares by text, so a StringBuilder holding "ab" equals the String "ab"; null equals
		// only null.
		return a == null ? b == null : b != null && a.toString().equals(b.toString());
	}

	public static boolean equalsIgnoreCase(CharSequence a, CharSequence b) {
		return a == null ? b == null : b != null && a.toString().equalsIgnoreCase(b.toString());
	}

	public static String deleteWhitespace(String s) {
		if (isEmpty(s)) {
			// Null and "" come back unchanged.
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			if (!Character.isWhitespace(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Splits on any of the separator characters, leaving out empty parts.
	 */
	public static String[] split(String s, String separatorChars) {
		if (s == null) {
			return null;
		}
		java.util.List<String> parts = new java.util.ArrayList<>();
		// Each character of separatorChars separates on its own, and runs of them give no empty
		// token; for example, "a,,b;c" split on ",;" gives a, b and c.
		java.util.StringTokenizer st = new java.util.StringTokenizer(s, separatorChars);
		while (st.hasMoreTokens()) {
			parts.add(st.nextToken());
		}
		return parts.toArray(new String[0]);
	}

	public static String substringBefore(String s, String separator) {
		// A null separator returns the input unchanged; an empty separator is found at index 0 and
		// gives "".
		if (isEmpty(s) || separator == null) {
			return s;
		}
		int at = s.indexOf(separator);
		// A separator that is not found returns the whole string; for example, "a.b.c" before "."
		// gives "a".
		return at < 0 ? s : s.substring(0, at);
	}
}
