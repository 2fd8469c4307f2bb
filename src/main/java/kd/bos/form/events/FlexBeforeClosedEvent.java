package kd.bos.form.events;

import java.util.EventObject;

/**
 * Raised by a view before the flex field panel closes: the flex field and its basedata field. A
 * listener may keep the panel open.
 */
public class FlexBeforeClosedEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Both keys stay null until set, since the constructor takes only the source.
	 */
	private String basedataKey;
	private String flexKey;
	/**
	 * Starts false; setting it keeps the flex panel open.
	 */
	private boolean cancel;

	public FlexBeforeClosedEvent(Object source) {
		super(source);
	}

	/**
	 * Key of the basedata field the flex field hangs on.
	 */
	public String getBasedataKey() {
		return basedataKey;
	}

	public void setBasedataKey(String basedataKey) {
		this.basedataKey = basedataKey;
	}

	public String getFlexKey() {
		return flexKey;
	}

	public void setFlexKey(String flexKey) {
		this.flexKey = flexKey;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
