package kd.bos.entity.flex;

import kd.bos.entity.filter.FilterCondition;

/**
 * The value condition of a basedata flex property (stored as JSON on the flex panel's basedata control): the
 * filter that the picker's list must also meet.
 */
public class FlexBDValueCondition {
	/**
	 * Null until set; the setter replaces it, and null clears it.
	 */
	private FilterCondition filterCondition;

	public FilterCondition getFilterCondition() {
		return filterCondition;
	}

	public void setFilterCondition(FilterCondition filterCondition) {
		this.filterCondition = filterCondition;
	}
}
