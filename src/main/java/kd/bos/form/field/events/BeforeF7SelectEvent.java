package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Raised by a basedata field before it opens its F7 list; a listener may change the list's show
 * parameter, add filters or cancel.
 */
public class BeforeF7SelectEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Row and current value are fixed, so listeners only read them.
	 */
	private final int row;
	private final Object currentValue;
	private final String sourceMethod;
	/**
	 * Null until a listener sets it; it is not passed to the constructor.
	 */
	private FormShowParameter formShowParameter;
	/**
	 * Never replaced, so the filters of all listeners add up.
	 */
	private final List<QFilter> customQFilters = new ArrayList<>();
	/**
	 * False until a listener cancels; once set, a later listener may set it back.
	 */
	private boolean cancel;

	public BeforeF7SelectEvent(Object source, int row, Object currentValue) {
		// The three-argument form leaves the source method null.
		this(source, row, currentValue, null);
	}

	/**
	 * @param sourceMethod the field's method that asks for the list (click, fuzzy search, ...)
	 */
	public BeforeF7SelectEvent(Object source, int row, Object currentValue, String sourceMethod) {
		super(source);
		this.row = row;
		this.currentValue = currentValue;
		this.sourceMethod = sourceMethod;
	}

	/**
	 * Entry row of the field, -1 for a header field.
	 */
	public int getRow() {
		return row;
	}

	/**
	 * The field's value before the choice.
	 */
	public Object getCurrentValue() {
		return currentValue;
	}

	public String getSourceMethod() {
		return sourceMethod;
	}

	public FormShowParameter getFormShowParameter() {
		return formShowParameter;
	}

	public void setFormShowParameter(FormShowParameter formShowParameter) {
		this.formShowParameter = formShowParameter;
	}

	/**
	 * Filters added to the list; never null, listeners add to it.
	 */
	public List<QFilter> getCustomQFilters() {
		return customQFilters;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
