package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The type of a base data: records found by number and shown by name. A base data may keep a
 * master id that ties the records of one master together (see getMasteridType), and may carry flex
 * fields.
 */
public class BasedataEntityType extends BillEntityType {
	/**
	 * The defaults are "number" and "name"; getSearchNumberKey returns the same field as the
	 * number property.
	 */
	private String numberProperty = "number";
	private String nameProperty = "name";
	private String masteridPropName;
	/**
	 * The default 0 means the type has no master id.
	 */
	private int masteridType;
	private String flexProperty;
	private String forbidStatus;
	/** Class names of the controllers that filter which records may be picked. */
	private List<String> basedataControllers = new ArrayList<>();

	public String getNumberProperty() {
		return numberProperty;
	}

	public String getNameProperty() {
		return nameProperty;
	}

	/**
	 * The field a typed number is searched in.
	 */
	public String getSearchNumberKey() {
		return numberProperty;
	}

	/**
	 * The name of the master id field, or null.
	 */
	public String getMasteridPropName() {
		return masteridPropName;
	}

	/**
	 * 0: no master id; 1: the master id is the record's own id; 2: the master id refers to a record
	 * of another base data, through a MasterBasedataProp.
	 */
	public int getMasteridType() {
		return masteridType;
	}

	/**
	 * The name of the field holding the flex properties the records use, or null.
	 */
	public String getFlexProperty() {
		return flexProperty;
	}

	/**
	 * The name of the field holding whether a record is in use ("0": disabled), or null.
	 */
	public String getForbidStatus() {
		return forbidStatus;
	}

	public List<String> getBasedataControllersProp() {
		return basedataControllers;
	}
}
