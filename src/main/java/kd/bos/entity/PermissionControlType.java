package kd.bos.entity;

/**
 * How an entity's permission is controlled: the dimension data rights are granted on (an
 * organization dimension, ...) and the field holding that dimension's value in the entity.
 */
public class PermissionControlType {
	/**
	 * No setters. The values come from the JSON read in
	 * EntityMetadataCache.getPermissionControlType; unset fields are false or null.
	 */
	private boolean anonymousUserControl;
	private String dimension;
	private String dataDimensionField;

	/**
	 * Whether users that are not logged in may use the entity.
	 */
	public boolean isAnonymousUserControl() {
		return anonymousUserControl;
	}

	public String getDimension() {
		return dimension;
	}

	public String getDataDimensionField() {
		return dataDimensionField;
	}
}
