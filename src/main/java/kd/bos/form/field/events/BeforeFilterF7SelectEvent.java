package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * Raised by a filter grid before it opens the F7 list of a row's basedata field; a listener may
 * set the list's organization and parameters, add filters or cancel.
 */
public class BeforeFilterF7SelectEvent {
	private final String refEntityId;
	private final String refPropKey;
	private final boolean isMulti;
	private final String fieldName;
	/**
	 * Kept by reference, not copied, so filters the grid adds later still show in
	 * getMergeQFilters.
	 */
	private final List<QFilter> qfilters;
	private final List<QFilter> customQFilters = new ArrayList<>();
	private final Map<String, Object> customParams = new HashMap<>();
	/**
	 * Zero until a listener sets it.
	 */
	private long useOrgId;
	/**
	 * Zero until set; the constructor takes no row.
	 */
	private int rowIndex;
	private boolean cancel;

	/**
	 * @param qfilters the grid's filters of the list, the same list the grid adds to later
	 */
	public BeforeFilterF7SelectEvent(String refEntityId, String refPropKey, boolean isMulti, String fieldName,
			Object[] selectedValues, List<QFilter> qfilters) {
		this.refEntityId = refEntityId;
		this.refPropKey = refPropKey;
		this.isMulti = isMulti;
		this.fieldName = fieldName;
		this.qfilters = qfilters;
	}

	public String getRefEntityId() {
		return refEntityId;
	}

	public String getRefPropKey() {
		return refPropKey;
	}

	public boolean isMulti() {
		return isMulti;
	}

	public String getFieldName() {
		return fieldName;
	}

	/**
	 * Filters added by listeners; never null.
	 */
	public List<QFilter> getCustomQFilters() {
		return customQFilters;
	}

	/**
	 * The grid's filters and the listeners' ones together, read when called.
	 */
	public List<QFilter> getMergeQFilters() {
		// A new list each call: grid filters first, then custom ones. Adding to the result changes
		// neither source.
		List<QFilter> merged = new ArrayList<>(qfilters);
		merged.addAll(customQFilters);
		return merged;
	}

	/**
	 * Parameters handed to the list; listeners add to it.
	 */
	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	public long getUseOrgId() {
		return useOrgId;
	}

	public void setUseOrgId(long useOrgId) {
		this.useOrgId = useOrgId;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
