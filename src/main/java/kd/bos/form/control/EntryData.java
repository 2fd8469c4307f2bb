package kd.bos.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One page of an entry grid's rows as bound to the client: the row range, the row entities, the
 * client data (rows, paging) and the column formats.
 */
public class EntryData {
	private final String entryKey;
	private final int startIndex;
	/**
	 * Exclusive bound: start 20 and end 40 hold the 20 rows with indexes 20 to 39.
	 */
	private final int endIndex;
	private final int pageCount;
	private final DynamicObject[] dataEntitys;
	private final Map<String, Object> data;
	private final Map<String, Object> fmtInfo;

	public EntryData(String entryKey, int startIndex, int endIndex, int pageCount, DynamicObject[] dataEntitys,
			Map<String, Object> data, Map<String, Object> fmtInfo) {
		// Arrays and maps are kept as given, not copied, so the caller and this object share them.
		this.entryKey = entryKey;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.pageCount = pageCount;
		this.dataEntitys = dataEntitys;
		this.data = data;
		this.fmtInfo = fmtInfo;
	}

	public String getEntryKey() {
		return entryKey;
	}

	/** The index of the page's first row in the entry. */
	public int getStartIndex() {
		return startIndex;
	}

	/** The index after the page's last row. */
	public int getEndIndex() {
		return endIndex;
	}

	public int getPageCount() {
		return pageCount;
	}

	public DynamicObject[] getDataEntitys() {
		return dataEntitys;
	}

	/** The client data: rows, row count, paging. */
	public Map<String, Object> getData() {
		return data;
	}

	public Map<String, Object> getFmtInfo() {
		return fmtInfo;
	}
}
