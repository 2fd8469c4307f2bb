package kd.bos.orm.query;

/**
 * The compare operators of a QFilter by name.
 */
public final class QCP {
	/**
	 * Only equality has a name here; other operators pass as text.
	 */
	public static final String equals = "=";

	private QCP() {
	}
}
