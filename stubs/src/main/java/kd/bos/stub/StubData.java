// Stand-in support: reads the data files of the server stand-ins from the classpath (stubs/src/main/resources).
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.MissingNode;

/**
 * The JSON data files of the stand-ins, read once each.
 */
public class StubData {
	private static final ObjectMapper mapper = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
			.setNodeFactory(JsonNodeFactory.withExactBigDecimals(true));
	private static final Map<String, JsonNode> files = new ConcurrentHashMap<>();

	/**
	 * The JSON of the classpath resource, or a missing node when there is none.
	 */
	public static JsonNode read(String resource) {
		return files.computeIfAbsent(resource, r -> {
			try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(r)) {
				return in == null ? MissingNode.getInstance() : mapper.readTree(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
	}

	/**
	 * The node as plain Java values: maps, lists, strings, longs, doubles, booleans, null.
	 */
	public static Object value(JsonNode node) {
		if (node == null || node.isNull() || node.isMissingNode()) {
			return null;
		}
		if (node.isObject()) {
			Map<String, Object> map = new LinkedHashMap<>();
			node.fields().forEachRemaining(e -> map.put(e.getKey(), value(e.getValue())));
			return map;
		}
		if (node.isArray()) {
			List<Object> list = new ArrayList<>();
			node.forEach(n -> list.add(value(n)));
			return list;
		}
		if (node.isIntegralNumber()) {
			return node.asLong();
		}
		if (node.isNumber()) {
			return node.asDouble();
		}
		return node.isBoolean() ? (Object) node.asBoolean() : node.asText();
	}

	/**
	 * The object node as a map (empty when it is missing).
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> map(JsonNode node) {
		Object value = value(node);
		return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
	}
}
