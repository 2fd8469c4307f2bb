// Stand-in for the flex server: flex types come from a metadata file, flex value records from the data files, new ones are kept in memory.
package kd.bos.flex;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.stub.StubData;

/**
 * Stand-in for the flex server. The flex types are the JSON array of the classpath file
 * "metadata/bos_flex/FlexTypes.json". The flex value records of a data entity start as those of its business data
 * file "data/&lt;entity&gt;.json" ("id" and "value"); a value not stored yet gets a new record (the highest id plus
 * one), kept for the life of the JVM. Values are equal when their JSON is, whatever the order of the fields.
 * Reference counts start at 0 and are kept in memory.
 */
public class LocalFlexDataService implements IFlexDataService {
	private final ObjectMapper mapper = new ObjectMapper();
	private final Map<String, Map<JsonNode, Long>> records = new HashMap<>();
	private final Map<String, Map<Long, Integer>> referenceCounts = new HashMap<>();

	@Override
	public String loadFlexTypes() {
		JsonNode types = StubData.read("metadata/bos_flex/FlexTypes.json");
		return types.isMissingNode() ? "[]" : types.toString();
	}

	@Override
	public synchronized long saveFlexValue(String dataEntityNumber, String value) {
		Map<JsonNode, Long> stored = records(dataEntityNumber);
		JsonNode key = tree(value);
		Long id = stored.get(key);
		if (id == null) {
			id = stored.values().stream().mapToLong(Long::longValue).max().orElse(0L) + 1;
			stored.put(key, id);
		}
		return id;
	}

	@Override
	public synchronized void addReferenceCount(String dataEntityNumber, Object[] ids) {
		Map<Long, Integer> counts = referenceCounts.computeIfAbsent(dataEntityNumber.toLowerCase(), e -> new HashMap<>());
		for (Object id : ids) {
			counts.merge(Long.valueOf(String.valueOf(id)), 1, Integer::sum);
		}
	}

	private Map<JsonNode, Long> records(String dataEntityNumber) {
		return records.computeIfAbsent(dataEntityNumber.toLowerCase(), entity -> {
			Map<JsonNode, Long> stored = new LinkedHashMap<>();
			for (JsonNode record : StubData.read("data/" + entity + ".json")) {
				stored.put(tree(record.path("value").asText("{}")), record.path("id").asLong());
			}
			return stored;
		});
	}

	private JsonNode tree(String json) {
		try {
			return mapper.readTree(json);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
