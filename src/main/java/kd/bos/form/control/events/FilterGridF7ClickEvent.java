package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Raised by a filter grid for a field of a row (on its F7 click and for each posted row); a listener
 * may name the entity whose field it is, or cancel.
 */
public class FilterGridF7ClickEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final String fieldName;
	/**
	 * Null until a listener sets it; null means the field belongs to the grid's own entity.
	 */
	private String entityNumber;
	/**
	 * Starts false; a listener sets it for a field the grid should pass over.
	 */
	private boolean cancel;

	public FilterGridF7ClickEvent(Object source, String fieldName) {
		super(source);
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}

	/**
	 * The entity that holds the field; null for the grid's own entity.
	 */
	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
