package kd.bos.entity.operate;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/**
 * One column of a grid's user configuration: the field key and name, its width (0: not set), text alignment,
 * whether it is hidden or frozen, and its child columns.
 */
public class GridConfigurationRow {
	private String fieldKey;
	private LocaleString fieldName;
	private int colWidth;
	private String textAlign;
	private boolean hide;
	private boolean freeze;
	/**
	 * Null unless set.
	 */
	private List<GridConfigurationRow> children;

	public GridConfigurationRow() {
	}

	/**
	 * Hide and freeze stay false and children null; of these, only freeze and children have
	 * setters.
	 */
	public GridConfigurationRow(LocaleString fieldName, int colWidth, String textAlign, String fieldKey) {
		this.fieldName = fieldName;
		this.colWidth = colWidth;
		this.textAlign = textAlign;
		this.fieldKey = fieldKey;
	}

	public String getFieldKey() {
		return fieldKey;
	}

	public LocaleString getFieldName() {
		return fieldName;
	}

	public void setFieldName(LocaleString fieldName) {
		this.fieldName = fieldName;
	}

	public int getColWidth() {
		return colWidth;
	}

	public String getTextAlign() {
		return textAlign;
	}

	public boolean isHide() {
		return hide;
	}

	public boolean isFreeze() {
		return freeze;
	}

	public void setFreeze(boolean freeze) {
		this.freeze = freeze;
	}

	public List<GridConfigurationRow> getChildren() {
		return children;
	}

	public void setChildren(List<GridConfigurationRow> children) {
		this.children = children;
	}
}
