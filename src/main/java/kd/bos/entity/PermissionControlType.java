package kd.bos.entity;

/**
 * How an entity's permission is controlled.
 */
public class PermissionControlType {
	private boolean anonymousUserControl;

	/**
	 * Whether users that are not logged in may use the entity.
	 */
	public boolean isAnonymousUserControl() {
		return anonymousUserControl;
	}
}
