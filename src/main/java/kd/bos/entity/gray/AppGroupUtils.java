package kd.bos.entity.gray;

/**
 * The app group this instance serves during a gray upgrade; setting "appgroup", blank for the
 * default group.
 */
public class AppGroupUtils {

	public static String getCurrentAppGroup() {
		// Read on each call. An unset property gives "", the default group, never null.
		return System.getProperty("appgroup", "");
	}
}
