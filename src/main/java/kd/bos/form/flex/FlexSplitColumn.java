package kd.bos.form.flex;

import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;

/**
 * One grid column that a flex field is split into: the flex panel field's id (the column's data index) and its
 * caption. Two columns with the same data index are the same column.
 */
public class FlexSplitColumn {
	private Object dataIndex;
	private LocaleString columnName;

	/**
	 * Needed to build the object from the page cache's JSON.
	 */
	private FlexSplitColumn() {
	}

	public FlexSplitColumn(Object dataIndex, LocaleString columnName) {
		this.dataIndex = dataIndex;
		this.columnName = columnName;
	}

	public Object getDataIndex() {
		return dataIndex;
	}

	public LocaleString getColumnName() {
		return columnName;
	}

	@Override
	public boolean equals(Object obj) {
		// The caption is ignored: columns with the same data index but different captions are
		// equal.
		return obj instanceof FlexSplitColumn && Objects.equals(dataIndex, ((FlexSplitColumn) obj).dataIndex);
	}

	@Override
	public int hashCode() {
		// Matches equals: only the data index counts.
		return Objects.hashCode(dataIndex);
	}
}
