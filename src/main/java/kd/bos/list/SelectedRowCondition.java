package kd.bos.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * The rows a list opens selected, given as the filters they meet rather than as their keys.
 */
public class SelectedRowCondition implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty rather than null, so callers can add filters to the list getQFilters returns.
	 */
	private List<QFilter> qFilters = new ArrayList<>();

	public SelectedRowCondition() {
	}

	/**
	 * The rows whose property refPropKey has one of the values.
	 */
	public SelectedRowCondition(List<Object> values, String refPropKey) {
		// One "in" filter; the values list is passed as given.
		qFilters.add(new QFilter(refPropKey, "in", values));
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public void setQFilters(List<QFilter> qFilters) {
		this.qFilters = qFilters;
	}
}
