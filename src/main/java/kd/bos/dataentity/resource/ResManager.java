package kd.bos.dataentity.resource;

/**
 * Multilingual texts. No resource bundle is shipped, so each text is the one given.
 */
public class ResManager {

	/**
	 * The resource id, system type and args are ignored, so placeholders such as {0} stay in the
	 * text.
	 */
	public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
		return text;
	}
}
