package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

/**
 * Raised by a grid when its selected rows change: the rows selected now and before.
 */
public class SelectRowsEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Kept as given; compare the two lists to find the rows added or dropped.
	 */
	private final List<Integer> newRows;
	private final List<Integer> oldRows;

	public SelectRowsEvent(Object source, List<Integer> newRows, List<Integer> oldRows) {
		super(source);
		this.newRows = newRows;
		this.oldRows = oldRows;
	}

	public List<Integer> getNewRows() {
		return newRows;
	}

	public List<Integer> getOldRows() {
		return oldRows;
	}
}
