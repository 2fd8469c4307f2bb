package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/**
 * Raised by a filter grid when the F7 list of a field closes with a selection; a listener that
 * cancels gives the values the client gets instead.
 */
public class FilterGridF7CloseCallBackEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final String fieldName;
	/**
	 * Starts empty and is used only when cancel is set; otherwise the selection itself reaches the
	 * client.
	 */
	private final List<Object> values = new ArrayList<>();
	/**
	 * Starts false; setting it swaps the selection for the values list.
	 */
	private boolean cancel;

	public FilterGridF7CloseCallBackEvent(Object source, String fieldName) {
		super(source);
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}

	/**
	 * The values sent to the client when the listener cancels; listeners add to it.
	 */
	public List<Object> getValues() {
		return values;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
