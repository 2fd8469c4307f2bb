package kd.bos.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.orm.query.QFilter;

/**
 * The query of a list: the filters its rows must meet, their order, the entity selected from and
 * the fields selected.
 */
public class ListFilterParameter implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty rather than null, so callers can add to getQFilters without a check.
	 */
	private List<QFilter> qFilters = new ArrayList<>();
	private String orderBy;
	private String selectEntity;
	private String selectFields;

	public ListFilterParameter() {
	}

	/**
	 * @param qFilters the filters (copied, a null filter left out; null for none)
	 * @param orderBy the order, as "field [asc|desc], ...", or null
	 */
	public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
		if (qFilters != null) {
			// The caller's list is not kept, so later changes to it do not reach this parameter.
			qFilters.stream().filter(Objects::nonNull).forEach(this.qFilters::add);
		}
		this.orderBy = orderBy;
	}

	/** The filters, a list callers add to. */
	public List<QFilter> getQFilters() {
		return qFilters;
	}

	/**
	 * Takes the list itself, not a copy, and keeps a null as given.
	 */
	public void setQFilters(List<QFilter> qFilters) {
		this.qFilters = qFilters;
	}

	public String getOrderBy() {
		return orderBy;
	}

	/** The entity (an entry of the listed bill) whose rows are listed, or null for the bill's header. */
	public String getSelectEntity() {
		return selectEntity;
	}

	public void setSelectEntity(String selectEntity) {
		this.selectEntity = selectEntity;
	}

	/** The fields selected, comma separated, or null for the list's columns. */
	public String getSelectFields() {
		return selectFields;
	}
}
