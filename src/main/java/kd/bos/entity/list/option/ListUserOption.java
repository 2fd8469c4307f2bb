package kd.bos.entity.list.option;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A user's options for one list (page size, default sort and the like), by option name.
 */
public class ListUserOption {
	private Map<String, Object> options = new LinkedHashMap<>();

	public ListUserOption() {
	}

	public ListUserOption(Map<String, Object> options) {
		// The entries are copied, so later changes to the given map do not reach this one. Null
		// gives no options.
		if (options != null) {
			this.options.putAll(options);
		}
	}

	public Map<String, Object> getOptions() {
		return options;
	}
}
