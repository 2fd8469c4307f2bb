package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Raised when the client has uploaded files (on a mobile form): the urls of the uploaded files.
 */
public class UploadEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * The array is kept as given, not copied; its elements are typed Object.
	 */
	private final Object[] urls;

	public UploadEvent(Object source, Object[] urls) {
		super(source);
		this.urls = urls;
	}

	public Object[] getUrls() {
		return urls;
	}
}
