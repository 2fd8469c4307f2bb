package kd.bos.form.field;

import kd.bos.session.SystemPropertyUtils;

/**
 * The exchange-rate settings of the current tenant.
 */
public class ExRateConfigUtil {
	/** The setting that turns on the per-row precision of exchange rates. */
	public static final String PRECISION_CONTROL = "exrate.precision.control";

	private ExRateConfigUtil() {
	}

	/**
	 * Whether an exchange rate is shown with the precision its own row calls for (setting
	 * "exrate.precision.control", per tenant; off by default).
	 */
	public static boolean isEnableExRatePrecisionControl() {
		// Read anew on each call. Only "true", in any case, turns it on; unset or any other text
		// means off.
		return Boolean.parseBoolean(SystemPropertyUtils.getProptyByTenant(PRECISION_CONTROL));
	}
}
