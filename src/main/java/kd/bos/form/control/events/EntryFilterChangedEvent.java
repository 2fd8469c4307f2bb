package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

/**
 * Raised by an entry grid when the client's entry filter changed; a listener may stop the
 * totals from being computed again.
 */
public class EntryFilterChangedEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final List<Map<String, Object>> entryFilterArgs;
	/**
	 * Starts false, so totals are computed again unless a listener sets it.
	 */
	private boolean cancelSum;

	public EntryFilterChangedEvent(Object source, List<Map<String, Object>> entryFilterArgs) {
		super(source);
		// Kept as given, not copied; listeners see the client's own list.
		this.entryFilterArgs = entryFilterArgs;
	}

	/**
	 * The filter as the client sent it.
	 */
	public List<Map<String, Object>> getEntryFilterArgs() {
		return entryFilterArgs;
	}

	public boolean isCancelSum() {
		return cancelSum;
	}

	public void setCancelSum(boolean cancelSum) {
		this.cancelSum = cancelSum;
	}
}
