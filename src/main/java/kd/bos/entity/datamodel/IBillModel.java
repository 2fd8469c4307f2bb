package kd.bos.entity.datamodel;

/**
 * The data model of a bill, which knows the main organization its data belongs to.
 */
public interface IBillModel extends IDataModel {
	/** The primary key of the main organization, or null when the bill has none. */
	Long getMainOrgId();
}
