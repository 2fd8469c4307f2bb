package kd.bos.form.field.events;

/**
 * Raised before the main organization changes; a listener may cancel the change with a message.
 */
public class BeforeChangeMainOrgEventArgs {
	/**
	 * False by default, so the change goes ahead unless a listener cancels it.
	 */
	private boolean cancel;
	private String message;

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
