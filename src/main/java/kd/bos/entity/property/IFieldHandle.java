package kd.bos.entity.property;

/**
 * A field as the filter sees it: the compare type it is filtered with by default and the kind of
 * editor its filter value is typed in.
 */
public interface IFieldHandle {
	/** The id of the "equals" compare type. */
	String COMPARE_EQUAL = "67";

	String getDefaultCompareTypeId();

	/**
	 * The client editor of a filter value: "text", "number", "date", "time", "combo" or "basedata".
	 */
	String getFilterControlType();
}
