package kd.bos.form.field;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Orders the cities a keyword search found.
 */
public class CitySortUtil {

	/**
	 * Sorts the cities in place and gives them back: first those whose name, simple spell ("jp") or full spell
	 * ("qp") starts with the keyword (case ignored), then by "highlightIndex" (where the keyword's match starts;
	 * none sorts last); cities equal in both keep their order.
	 */
	public static List<Map<String, Object>> sortCityList(List<Map<String, Object>> cityList, String keyword) {
		// A null keyword throws here; an empty one matches every city that has a name or a spell.
		String key = keyword.toLowerCase(Locale.ENGLISH);
		// For the keyword "bei", "Beijing" ranks 0; a city matching only in mid-name ranks 1.
		cityList.sort(Comparator.<Map<String, Object>> comparingInt(city -> startsWith(city, key) ? 0 : 1)
				.thenComparingInt(city -> city.get("highlightIndex") instanceof Integer
						? (Integer) city.get("highlightIndex") : Integer.MAX_VALUE));
		return cityList;
	}

	private static boolean startsWith(Map<String, Object> city, String keyword) {
		for (String field : new String[] { "name", "jp", "qp" }) {
			// A missing or null field is skipped, not an error.
			Object value = city.get(field);
			if (value != null && value.toString().toLowerCase(Locale.ENGLISH).startsWith(keyword)) {
				return true;
			}
		}
		return false;
	}
}
