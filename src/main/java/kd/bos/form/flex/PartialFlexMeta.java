package kd.bos.form.flex;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Flex meta for single rows of an entry grid, sent after the page is bound: by flex field key, the meta of each
 * row (by row index) that differs from the grid's flex meta.
 */
public class PartialFlexMeta {
	private final Map<String, Object> flexMeta = new LinkedHashMap<>();

	/**
	 * The meta to send, {flexKey: {row: meta}}; empty when there is none.
	 */
	public Map<String, Object> getFlexMeta() {
		return flexMeta;
	}

	/**
	 * Adds meta for the flex field at the row, merged into what the row already has.
	 */
	@SuppressWarnings("unchecked")
	public void put(String flexKey, int row, Map<String, Object> meta) {
		// Each flex key maps to its rows, kept in insertion order.
		Map<Integer, Map<String, Object>> rows = (Map<Integer, Map<String, Object>>) flexMeta.computeIfAbsent(flexKey,
				k -> new LinkedHashMap<Integer, Map<String, Object>>());
		// putAll: a later value overwrites an earlier one under the same key, e.g. two puts of
		// "mi" for a row keep the second.
		rows.computeIfAbsent(row, r -> new LinkedHashMap<>()).putAll(meta);
	}
}
