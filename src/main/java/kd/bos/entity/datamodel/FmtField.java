package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A grid field whose cells are formatted per row: its property, the control key, and the key of the property
 * that decides the format (the currency or unit of an amount or quantity, the organization of a date-time);
 * null when none does.
 */
public class FmtField {
	private final IDataEntityProperty property;
	private final String key;
	/**
	 * Null or blank makes NumberFormatProvider skip the field. All three values are fixed at
	 * construction.
	 */
	private final String controlPropName;

	public FmtField(IDataEntityProperty property, String key, String controlPropName) {
		this.property = property;
		this.key = key;
		this.controlPropName = controlPropName;
	}

	public IDataEntityProperty getProperty() {
		return property;
	}

	public String getKey() {
		return key;
	}

	public String getControlPropName() {
		return controlPropName;
	}
}
