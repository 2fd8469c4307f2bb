package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

/**
 * Raised by a basedata field after a value was chosen: from the F7 list (the selected rows), typed
 * as a number (the input texts) or set from the drop-down (the input values).
 */
public class AfterF7SelectEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final String actionId;
	/**
	 * Fixed at construction together with the action id; listeners cannot change them.
	 */
	private final int row;
	/**
	 * Each starts null, and only the ones a raiser sets carry a value, so check for null before
	 * use.
	 */
	private ListSelectedRowCollection listSelectedRowCollection;
	private List<String> inputTexts;
	private List<Object> inputValues;

	/**
	 * Selection data is set afterwards through the setters, not in the constructor.
	 */
	public AfterF7SelectEvent(Object source, String actionId, int row) {
		super(source);
		this.actionId = actionId;
		this.row = row;
	}

	/**
	 * The close callback's action id of the F7 list, blank when the value was typed.
	 */
	public String getActionId() {
		return actionId;
	}

	public int getRow() {
		return row;
	}

	public ListSelectedRowCollection getListSelectedRowCollection() {
		return listSelectedRowCollection;
	}

	public void setListSelectedRowCollection(ListSelectedRowCollection listSelectedRowCollection) {
		this.listSelectedRowCollection = listSelectedRowCollection;
	}

	public List<String> getInputTexts() {
		return inputTexts;
	}

	public void setInputTexts(List<String> inputTexts) {
		this.inputTexts = inputTexts;
	}

	public List<Object> getInputValues() {
		return inputValues;
	}

	public void setInputValues(List<Object> inputValues) {
		this.inputValues = inputValues;
	}
}
