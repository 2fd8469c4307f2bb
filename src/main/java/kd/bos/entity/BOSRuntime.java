package kd.bos.entity;

/**
 * Facts about the platform itself.
 */
public class BOSRuntime {
	/**
	 * The id of the platform's own cloud, which holds the platform apps.
	 */
	public static final String BOS_CLOUD_ID = "bos";

	public static boolean isBOSCloud(String cloudId) {
		// Case is ignored, so "BOS" matches; null gives false.
		return BOS_CLOUD_ID.equalsIgnoreCase(cloudId);
	}
}
