package kd.bos.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Plain JSON of values (maps, lists, strings, numbers, beans by their getters).
 */
public class JSONUtils {
	/**
	 * ObjectMapper is thread-safe once configured, so one instance serves all callers.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	public static String toString(Object value) throws IOException {
		return mapper.writeValueAsString(value);
	}

	/**
	 * The value of the JSON as the type; whole numbers inside it are read as Long.
	 */
	public static <T> T cast(String json, Class<T> type) throws IOException {
		// with() builds a reader with the feature on and leaves the shared mapper unchanged;
		// {"n":1} read as a Map gives n = 1L.
		return mapper.readerFor(type).with(DeserializationFeature.USE_LONG_FOR_INTS).readValue(json);
	}
}
