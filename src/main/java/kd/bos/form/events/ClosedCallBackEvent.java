package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.IFormView;

/**
 * Raised on a parent view when a form it opened with a close callback has closed: the callback's
 * action id and the data the closed form returned. The source is the parent view.
 */
public class ClosedCallBackEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * One parent may open several forms; this id tells their callbacks apart.
	 */
	private final String actionId;
	private final Object returnData;

	public ClosedCallBackEvent(IFormView view, String actionId, Object returnData) {
		// The view is stored as the source, so getView can cast it back.
		super(view);
		this.actionId = actionId;
		this.returnData = returnData;
	}

	/**
	 * The parent view receiving the callback.
	 */
	public IFormView getView() {
		return (IFormView) getSource();
	}

	public String getActionId() {
		return actionId;
	}

	/**
	 * What the closed form returned to its parent, or null.
	 */
	public Object getReturnData() {
		return returnData;
	}
}
