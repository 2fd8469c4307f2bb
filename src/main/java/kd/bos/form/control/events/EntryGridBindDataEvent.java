package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.RowDataEntity;

/**
 * Raised by an entry grid after it has built the page data it sends to the client. A listener may
 * change the rows or the data; asking for a reload renders the rows again.
 */
public class EntryGridBindDataEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Kept as given, not copied: changes made to the rows and the data are what gets used.
	 */
	private final List<RowDataEntity> rows;
	private final Map<String, Object> data;
	private final int startIndex;
	/**
	 * Starts false; a listener sets it to have the rows rendered again.
	 */
	private boolean reloadRows;

	/**
	 * Row i of the list is entry row startIndex + i, e.g. 20 + 3 = 23.
	 */
	public EntryGridBindDataEvent(Object source, List<RowDataEntity> rows, Map<String, Object> data, int startIndex) {
		super(source);
		this.rows = rows;
		this.data = data;
		this.startIndex = startIndex;
	}

	/**
	 * The entry rows of the page being bound.
	 */
	public List<RowDataEntity> getRows() {
		return rows;
	}

	/**
	 * The data sent to the client for this page.
	 */
	public Map<String, Object> getData() {
		return data;
	}

	/**
	 * Row index of the first row of the page.
	 */
	public int getStartIndex() {
		return startIndex;
	}

	public boolean isReloadRows() {
		return reloadRows;
	}

	public void setReloadRows(boolean reloadRows) {
		this.reloadRows = reloadRows;
	}
}
