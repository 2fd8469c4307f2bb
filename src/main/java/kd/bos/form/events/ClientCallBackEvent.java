package kd.bos.form.events;

import java.util.EventObject;

/**
 * Raised by a view when the client calls back a callback the view had scheduled: its name.
 */
public class ClientCallBackEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * The name the view scheduled; match on it to tell callbacks apart.
	 */
	private final String name;

	public ClientCallBackEvent(Object source, String name) {
		super(source);
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
