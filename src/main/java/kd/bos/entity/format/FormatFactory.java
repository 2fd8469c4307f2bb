package kd.bos.entity.format;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.inte.api.IInteService;
import kd.bos.service.ServiceFactory;

/**
 * Turns a user's format object into java.text formats, one kind at a time, and reads a user's format
 * object from the internationalization service.
 */
public class FormatFactory {

	/**
	 * Builds the java.text format of one kind from a user's format object.
	 */
	public interface Formatter {
		Format getFormat(FormatObject formatObject);
	}

	/**
	 * The formatter of the given kind.
	 */
	public static Formatter get(FormatTypes type) {
		switch (type) {
		case Currency:
			// E.g. with symbol "$" and minimum 2, 1234.5 shows as "$1,234.50" and -1234.5 as
			// "-$1,234.50".
			return fo -> {
				CurrencyFormatObject cf = fo.getCurrencyFormat();
				// The maximum is passed as the minimum, so amounts always show exactly that many
				// decimals.
				DecimalFormat format = numberFormat(cf, cf.getMinimumFractionDigits());
				format.setPositivePrefix(cf.getCurrencySymbols());
				format.setNegativePrefix("-" + cf.getCurrencySymbols());
				return format;
			};
		case Date:
			// A new SimpleDateFormat on every call; its instances are not thread-safe to share.
			return fo -> new SimpleDateFormat(fo.getDateFormat().getDateFormat());
		case Time:
			return fo -> new SimpleDateFormat(fo.getTimeFormat().getTimeFormat());
		// Number, and any kind not listed above, shows up to ten decimals.
		default:
			return fo -> numberFormat(fo.getNumberFormat(), MAX_NUMBER_DIGITS);
		}
	}

	/** Plain numbers show up to this many decimals, trailing zeros beyond the minimum dropped. */
	private static final int MAX_NUMBER_DIGITS = 10;

	/**
	 * Grouped decimal format with the object's separators, at least its minimum decimals and at most maxDigits
	 * (never fewer than the minimum), rounding half up.
	 */
	private static DecimalFormat numberFormat(NumberFormatObject nf, int maxDigits) {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		// A null or empty separator falls back to "." or ","; only the first character of a longer
		// one is used.
		symbols.setDecimalSeparator(first(nf.getDecimalSeparator(), '.'));
		symbols.setGroupingSeparator(first(nf.getGroupingSeparator(), ','));
		DecimalFormat format = new DecimalFormat("#,##0", symbols);
		format.setGroupingSize(nf.getGroupingSize());
		// A grouping size of 0 turns grouping off, e.g. 1234567 shows as "1234567" rather than
		// "1,234,567".
		format.setGroupingUsed(nf.getGroupingSize() > 0);
		format.setMinimumFractionDigits(nf.getMinimumFractionDigits());
		// E.g. minimum 12 with maxDigits 10 gives a maximum of 12, so DecimalFormat does not lower
		// the minimum.
		format.setMaximumFractionDigits(Math.max(maxDigits, nf.getMinimumFractionDigits()));
		// HALF_UP rounds a last kept digit followed by 5 upward, e.g. 2.5 to 3, where the default
		// HALF_EVEN gives 2.
		format.setRoundingMode(RoundingMode.HALF_UP);
		return format;
	}

	private static char first(String s, char def) {
		return s == null || s.isEmpty() ? def : s.charAt(0);
	}

	/**
	 * The format object of a user, from the map the internationalization service gives: "numberFormat",
	 * "timeFormat" and "currencyFormat" maps and a "dateFormat" pattern; what is missing keeps its default.
	 */
	@SuppressWarnings("unchecked")
	public static FormatObject getFormat(long userId) {
		Map<String, Object> fmt = ServiceFactory.getService(IInteService.class).getUserFormat(userId);
		FormatObject result = new FormatObject();
		// With no stored format, every part keeps its defaults.
		if (fmt == null) {
			return result;
		}
		Map<String, Object> part = (Map<String, Object>) fmt.get("numberFormat");
		// Missing or empty parts keep the defaults.
		if (part != null && !part.isEmpty()) {
			result.setNumberFormat(convert(part, NumberFormatObject.class));
		}
		part = (Map<String, Object>) fmt.get("currencyFormat");
		if (part != null && !part.isEmpty()) {
			result.setCurrencyFormat(convert(part, CurrencyFormatObject.class));
		}
		part = (Map<String, Object>) fmt.get("timeFormat");
		if (part != null && !part.isEmpty()) {
			result.setTimeFormat(convert(part, TimeFormatObject.class));
		}
		// The date format comes as a pattern rather than a map; any value is turned into text.
		if (fmt.get("dateFormat") != null) {
			result.setDateFormat(new DateFormatObject(fmt.get("dateFormat").toString()));
		}
		return result;
	}

	private static <T> T convert(Map<String, Object> map, Class<T> cls) {
		// Writes the map as JSON and reads it back as the class, so map keys bind to properties by
		// name.
		return SerializationUtils.fromJsonString(SerializationUtils.toJsonString(map), cls);
	}
}
