package kd.bos.orm.query;

/**
 * The compare operators of a QFilter.
 */
public class QCP {
	public static final String equals = "=";
}
