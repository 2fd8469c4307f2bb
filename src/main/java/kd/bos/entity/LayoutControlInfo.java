package kd.bos.entity;

/**
 * How bill layouts are chosen: by the bill type (its layout solution names the form) or by layout
 * schemes assigned to organizations and bill types; and whether layout choices are logged.
 */
public class LayoutControlInfo {

	/** Whether the bill type picks the layout (system property "bos.layout.billtype", default on). */
	public static boolean isBillTypeLayout() {
		// Read on every call. Absent means on; any value but "true" (any case) turns it off.
		return Boolean.parseBoolean(System.getProperty("bos.layout.billtype", "true"));
	}

	/** Whether layout choices are logged (system property "bos.layout.outlog"). */
	public static boolean isOutLog() {
		// Off unless the property is "true" in any case; read on every call.
		return Boolean.getBoolean("bos.layout.outlog");
	}
}
