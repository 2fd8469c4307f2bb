package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

/**
 * The rows a query returned, with the names of their fields. It is read by iterating and then closed; a closed
 * data set can no longer be read.
 */
public class DataSet implements Iterable<Row>, AutoCloseable {
	private final String[] fieldNames;
	/**
	 * Null once the data set is closed.
	 */
	private List<Row> rows;

	public DataSet(String[] fieldNames, List<Row> rows) {
		this.fieldNames = fieldNames;
		this.rows = rows;
	}

	/**
	 * The field names as the query selected them, e.g. "customer.number".
	 */
	public String[] getFieldNames() {
		return fieldNames;
	}

	@Override
	public Iterator<Row> iterator() {
		if (rows == null) {
			// Reading after close always fails here. close() may be called again without harm.
			throw new IllegalStateException("DataSet is closed");
		}
		return rows.iterator();
	}

	@Override
	public void close() {
		rows = null;
	}
}
