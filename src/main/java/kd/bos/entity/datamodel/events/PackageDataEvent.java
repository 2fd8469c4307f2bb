package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Raised for each cell while a grid packs a row for the client: a listener may replace the value shown, name
 * fields whose hyperlink is switched off on this row, or make the row unselectable.
 */
public class PackageDataEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final DynamicObject rowData;
	private final int rowIndex;
	/**
	 * Starts as the value formatted for the cell; whatever a listener sets last is shown.
	 */
	private Object formatValue;
	/**
	 * A fresh list per event; the getter hands out this list itself, so listeners add to it
	 * directly.
	 */
	private final List<String> noLinkKey = new ArrayList<>();
	/**
	 * True until a listener turns it off.
	 */
	private boolean canSelectRow = true;

	/**
	 * @param source the control of the cell
	 */
	public PackageDataEvent(Object source, DynamicObject rowData, Object formatValue, int rowIndex) {
		super(source);
		this.rowData = rowData;
		this.formatValue = formatValue;
		this.rowIndex = rowIndex;
	}

	public DynamicObject getRowData() {
		return rowData;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public Object getFormatValue() {
		return formatValue;
	}

	public void setFormatValue(Object formatValue) {
		this.formatValue = formatValue;
	}

	/** The keys of the fields shown without hyperlink on this row; listeners add to it. */
	public List<String> getNoLinkKey() {
		return noLinkKey;
	}

	public boolean isCanSelectRow() {
		return canSelectRow;
	}

	public void setCanSelectRow(boolean canSelectRow) {
		this.canSelectRow = canSelectRow;
	}
}
