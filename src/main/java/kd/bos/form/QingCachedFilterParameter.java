package kd.bos.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * What the analysis (Qing) client keeps of a list's filter: the selected fields, the entity
 * selected from, the order and the filters.
 */
public class QingCachedFilterParameter implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String selectFields;
	private final String selectEntity;
	private final String orderBy;
	private final List<QFilter> qFilters;

	public QingCachedFilterParameter(String selectFields, String selectEntity, String orderBy, List<QFilter> qFilters) {
		this.selectFields = selectFields;
		this.selectEntity = selectEntity;
		this.orderBy = orderBy;
		// A copy, so later changes to the caller's list do not reach it; null becomes an empty
		// list.
		this.qFilters = qFilters == null ? new ArrayList<>() : new ArrayList<>(qFilters);
	}

	public String getSelectFields() {
		return selectFields;
	}

	public String getSelectEntity() {
		return selectEntity;
	}

	public String getOrderBy() {
		return orderBy;
	}

	/**
	 * Returns the kept list itself, not a copy.
	 */
	public List<QFilter> getQFilters() {
		return qFilters;
	}
}
