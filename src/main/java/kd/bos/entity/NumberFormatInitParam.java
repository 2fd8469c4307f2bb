package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FmtField;
import kd.bos.entity.format.FormatObject;

/**
 * What a NumberFormatProvider works on: the header entity, the entry rows and the index of the
 * first of them, the fields to format, the user's format, and whether units take their precision
 * from the row's material.
 */
public class NumberFormatInitParam {
	/**
	 * Fixed at construction; when false, NumberFormatProvider ignores material fields.
	 */
	private final boolean applyMaterialPrecision;
	private DynamicObject dataEntity;
	/**
	 * The empty defaults let the provider iterate even when no setter was called.
	 */
	private DynamicObjectCollection dataEntitys = new DynamicObjectCollection();
	private List<FmtField> fmtFields = new ArrayList<>();
	private FormatObject formatObject;
	/**
	 * Row i of getDataEntitys() is keyed rowStartIndex + i: with start 20, the third row gets
	 * index 22. Use 0 when the rows begin the entry.
	 */
	private int rowStartIndex;

	public NumberFormatInitParam(boolean applyMaterialPrecision) {
		this.applyMaterialPrecision = applyMaterialPrecision;
	}

	public boolean isApplyMaterialPrecision() {
		return applyMaterialPrecision;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	public void setDataEntity(DynamicObject dataEntity) {
		this.dataEntity = dataEntity;
	}

	public DynamicObjectCollection getDataEntitys() {
		return dataEntitys;
	}

	public void setDataEntitys(DynamicObjectCollection dataEntitys) {
		this.dataEntitys = dataEntitys;
	}

	public List<FmtField> getFmtFields() {
		return fmtFields;
	}

	public void setFmtFields(List<FmtField> fmtFields) {
		this.fmtFields = fmtFields;
	}

	public FormatObject getFormatObject() {
		return formatObject;
	}

	public void setFormatObject(FormatObject formatObject) {
		this.formatObject = formatObject;
	}

	/**
	 * The index, among all rows of the entry, of the first row given.
	 */
	public int getRowStartIndex() {
		return rowStartIndex;
	}

	public void setRowStartIndex(int rowStartIndex) {
		this.rowStartIndex = rowStartIndex;
	}
}
