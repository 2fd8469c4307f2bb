package kd.bos.form.flex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Page-cache content (JSON) of a flex field split into grid columns: the columns of each basedata record (by
 * its primary key as text), and, for the "splitColsByFlex" entry, the columns unlocked per "&lt;flex key&gt;&amp;&amp;&lt;row&gt;".
 */
public class FlexSplitColsCache {
	/**
	 * Keys are primary keys as text, so a Long 100 and a String "100" share one entry. Insertion
	 * order is kept for getAllSplitColumnSet.
	 */
	private Map<String, List<FlexSplitColumn>> splitColumns = new LinkedHashMap<>();
	private Map<String, LinkedHashSet<String>> flexKeyDataIndex = new HashMap<>();

	/**
	 * Sets the columns of the basedata record whose primary key is given.
	 */
	public void put(Object basedataPk, List<FlexSplitColumn> columns) {
		// A null key is stored as "null".
		splitColumns.put(String.valueOf(basedataPk), columns);
	}

	/**
	 * The columns of the basedata record whose primary key (as text) is given; empty when it has none.
	 */
	public List<FlexSplitColumn> get(String basedataPk) {
		List<FlexSplitColumn> columns = splitColumns.get(basedataPk);
		// A record with no entry gets a new empty list each call; adding to that list does not
		// reach the cache.
		return columns == null ? new ArrayList<>() : columns;
	}

	/**
	 * Every column of every basedata record, each once, in the order first met.
	 */
	public Set<FlexSplitColumn> getAllSplitColumnSet() {
		// Columns are equal by data index, so the same index from two records is kept once, with
		// the first caption met.
		Set<FlexSplitColumn> all = new LinkedHashSet<>();
		for (List<FlexSplitColumn> columns : splitColumns.values()) {
			all.addAll(columns);
		}
		return all;
	}

	public Map<String, LinkedHashSet<String>> getFlexKeyDataIndex() {
		return flexKeyDataIndex;
	}

	public void setFlexKeyDataIndex(Map<String, LinkedHashSet<String>> flexKeyDataIndex) {
		this.flexKeyDataIndex = flexKeyDataIndex;
	}
}
