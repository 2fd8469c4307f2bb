package kd.bos.form.field;

/**
 * A decimal field control. In an entry grid it may show a summary of its column (a SummaryType
 * value; 0 for none), and it may name the field whose value sets its precision (the currency of
 * an amount, the unit of a quantity).
 */
public class DecimalEdit extends FieldEdit {
	/**
	 * Defaults to 0, which means no summary row.
	 */
	private int summary;
	/**
	 * Starts null, meaning the field's own scale applies.
	 */
	private String controlPropName;

	/**
	 * The summary of the grid column, a SummaryType value (0: none).
	 */
	public int getSummary() {
		return summary;
	}

	/**
	 * The key of the field that sets this field's precision; blank when the field's own scale does.
	 */
	public String getControlPropName() {
		return controlPropName;
	}
}
