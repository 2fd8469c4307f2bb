package kd.bos.form.field.events;

/**
 * Where a basedata controller is asked for its filter from.
 */
public enum BasedataControllerSourceEnum {
	/** the fuzzy-search drop-down of a basedata field */
	FUZZY
}
