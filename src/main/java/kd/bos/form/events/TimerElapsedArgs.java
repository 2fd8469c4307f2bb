package kd.bos.form.events;

import java.util.EventObject;

/**
 * Raised when a timer on the form elapses: the timer's key.
 */
public class TimerElapsedArgs extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Tells which of the form's timers elapsed when it has several.
	 */
	private final String key;

	public TimerElapsedArgs(Object source, String key) {
		super(source);
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
