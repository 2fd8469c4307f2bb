package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter a user or a setting defines: rows of field, compare type and values, joined in order.
 */
public class FilterCondition {
	private List<SimpleFilterRow> filterRow = new ArrayList<>();

	public List<SimpleFilterRow> getFilterRow() {
		return filterRow;
	}
}
