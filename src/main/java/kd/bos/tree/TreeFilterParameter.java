package kd.bos.tree;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * The filters of the tree beside a list: only the nodes meeting them are shown.
 */
public class TreeFilterParameter {
	private List<QFilter> qFilters = new ArrayList<>();

	/** The filters, a list callers add to. */
	public List<QFilter> getQFilters() {
		// The live list, not a copy: adding to it changes this parameter's filters.
		return qFilters;
	}
}
