package kd.bos.filter;

import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterScheme;

/**
 * A scheme just saved, with its rows, for the caller's follow-up.
 */
public class FilterSchemeData {
	private final List<Map<String, List<Object>>> schemeRows;
	private final FilterScheme filterScheme;

	public FilterSchemeData(List<Map<String, List<Object>>> schemeRows, FilterScheme filterScheme) {
		this.schemeRows = schemeRows;
		this.filterScheme = filterScheme;
	}

	public FilterScheme getFilterScheme() {
		return filterScheme;
	}
}
