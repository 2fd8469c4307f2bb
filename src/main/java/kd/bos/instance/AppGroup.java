package kd.bos.instance;

/**
 * The app group of this instance; setting "bos.grayupgrade" tells whether a gray upgrade runs.
 */
public class AppGroup {

	public static boolean isGrayUpgrade() {
		// Reads the JVM system property on each call; it is true only for "true", in any case, and
		// false when absent.
		return Boolean.getBoolean("bos.grayupgrade");
	}
}
