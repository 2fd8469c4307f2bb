/*
 * Wraps the filter scheme that a save returned, so the caller can read it back afterwards.
 */
package kd.bos.filter;

import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterScheme;

/**
 * A scheme just saved, for the caller's follow-up.
 */
public class FilterSchemeData {
	private final FilterScheme filterScheme;

	public FilterSchemeData(List<Map<String, List<Object>>> schemeRows, FilterScheme filterScheme) {
		this.filterScheme = filterScheme;
	}

	/**
	 * The same scheme that was passed to the constructor.
	 */
	public FilterScheme getFilterScheme() {
		return filterScheme;
	}
}
