package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Raised by an entry grid before it sets row values given by number (pasted or imported): the
 * values per column, as (row index, value). A listener may add filters per column key that
 * restrict the basedata those numbers are looked up in.
 */
public class EntryGridSetRowDataEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final IDataEntityType entryType;
	/**
	 * Column key to (row index, number) pairs; one column may list many rows.
	 */
	private final Map<String, List<Tuple<Integer, Object>>> columnValues;
	/**
	 * Created empty for each event, so no filters carry over between events; listeners add lists
	 * under column keys.
	 */
	private final Map<String, List<QFilter>> qFilters = new HashMap<>();

	public EntryGridSetRowDataEvent(Object source, IDataEntityType entryType,
			Map<String, List<Tuple<Integer, Object>>> columnValues) {
		super(source);
		this.entryType = entryType;
		this.columnValues = columnValues;
	}

	public IDataEntityType getEntryType() {
		return entryType;
	}

	public Map<String, List<Tuple<Integer, Object>>> getColumnValues() {
		return columnValues;
	}

	/**
	 * The extra filters per column key; never null, listeners add to it.
	 */
	public Map<String, List<QFilter>> getQFilters() {
		// Returns the live map, so an entry put here reaches the lookup.
		return qFilters;
	}
}
