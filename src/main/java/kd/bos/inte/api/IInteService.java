package kd.bos.inte.api;

import java.util.Map;

/**
 * The internationalization server: a user's formats and language settings.
 */
public interface IInteService {

	/**
	 * The user's formats: "numberFormat", "dateFormat", "timeFormat", "currencyFormat".
	 */
	Map<String, Object> getUserFormat(long userId);

	/**
	 * The user's formats as a form's client reads them (see getUserFormat).
	 */
	Map<String, Object> getUserFormFormat(long userId);

	/**
	 * The user's language and time zone settings.
	 */
	Map<String, Object> getUserInfo(long userId);
}
