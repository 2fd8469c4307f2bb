package kd.bos.entity.filter;

/**
 * The result of building a filter object: the text of each group of rows.
 */
public class FilterResult {
	private final String[] filterGroup;

	public FilterResult(String[] filterGroup) {
		// The array is held as given, so the caller's changes show here.
		this.filterGroup = filterGroup;
	}

	public String[] getFilterGroup() {
		return filterGroup;
	}
}
