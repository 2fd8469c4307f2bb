package kd.bos.dataentity.entity;

/**
 * Where the rows of an entry held in memory sit among all its rows: the index of the first one,
 * the batch size, and the count of all rows (null when unknown).
 */
public class EntryInfo {
	private final int startRowIndex;
	private final int pageSize;
	private final Integer rowCount;

	public EntryInfo(int startRowIndex, int pageSize, Integer rowCount) {
		this.startRowIndex = startRowIndex;
		this.pageSize = pageSize;
		this.rowCount = rowCount;
	}

	public int getStartRowIndex() {
		return startRowIndex;
	}

	public int getPageSize() {
		return pageSize;
	}

	public Integer getRowCount() {
		return rowCount;
	}

	/**
	 * Whether the row at this index (among all rows) is in the batch held in memory.
	 */
	public boolean inCurrentPage(int rowIndex) {
		// The range is half-open: start 20 with batch size 10 holds indexes 20 to 29, and 30 is
		// outside. The row count is not consulted.
		return rowIndex >= startRowIndex && rowIndex < startRowIndex + pageSize;
	}
}
