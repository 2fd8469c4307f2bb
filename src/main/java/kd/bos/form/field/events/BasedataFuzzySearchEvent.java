package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

/**
 * Raised by a basedata field with the rows found for its fuzzy-search drop-down; a listener may
 * change or replace them.
 */
public class BasedataFuzzySearchEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Not final, so a listener may edit the list in place or set a new one.
	 */
	private List<Object> queryData;

	public BasedataFuzzySearchEvent(Object source, List<Object> queryData) {
		super(source);
		this.queryData = queryData;
	}

	public List<Object> getQueryData() {
		return queryData;
	}

	public void setQueryData(List<Object> queryData) {
		this.queryData = queryData;
	}
}
