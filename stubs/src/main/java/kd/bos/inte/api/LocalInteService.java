// Stand-in for the internationalization server: answers from the data file inte/users.json.
package kd.bos.inte.api;

import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.stub.StubData;

/**
 * Users' formats and language settings. The data file maps user ids to {"format": {...}, "info":
 * {...}}; users it does not list get the entry "default".
 */
public class LocalInteService implements IInteService {
	private static final String FILE = "inte/users.json";

	@Override
	public Map<String, Object> getUserFormat(long userId) {
		return StubData.map(user(userId).path("format"));
	}

	/**
	 * The same formats: this server keeps one set per user.
	 */
	@Override
	public Map<String, Object> getUserFormFormat(long userId) {
		return getUserFormat(userId);
	}

	@Override
	public Map<String, Object> getUserInfo(long userId) {
		return StubData.map(user(userId).path("info"));
	}

	private static JsonNode user(long userId) {
		JsonNode users = StubData.read(FILE);
		JsonNode user = users.path(String.valueOf(userId));
		return user.isMissingNode() ? users.path("default") : user;
	}
}
