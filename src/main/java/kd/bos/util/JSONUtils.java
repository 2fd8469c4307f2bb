package kd.bos.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Plain JSON of values (maps, lists, strings, numbers, beans by their getters).
 */
public class JSONUtils {
	private static final ObjectMapper mapper = new ObjectMapper();

	public static String toString(Object value) throws IOException {
		return mapper.writeValueAsString(value);
	}
}
