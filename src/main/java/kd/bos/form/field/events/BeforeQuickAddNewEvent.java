package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;

/**
 * Raised by a basedata field before it opens the form that adds a new basedata; a listener may
 * change the show parameter, clear it or cancel, and either stops the opening.
 */
public class BeforeQuickAddNewEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Not final, so a listener may swap or clear it; a null parameter stops the quick-add form.
	 */
	private BaseShowParameter showParameter;
	/**
	 * Defaults to false; either this or a cleared parameter stops the opening.
	 */
	private boolean cancel;

	public BeforeQuickAddNewEvent(Object source, BaseShowParameter showParameter) {
		super(source);
		this.showParameter = showParameter;
	}

	public BaseShowParameter getShowParameter() {
		return showParameter;
	}

	public void setShowParameter(BaseShowParameter showParameter) {
		this.showParameter = showParameter;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
