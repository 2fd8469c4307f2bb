package kd.bos.form;

/**
 * The show parameter of a dynamic form on a mobile client.
 */
public class MobileFormShowParameter extends FormShowParameter {
	private static final long serialVersionUID = 1L;
	private boolean locate;

	/**
	 * Whether the client finds the user's location when it shows the form.
	 */
	public void setLocate(boolean locate) {
		this.locate = locate;
	}

	@Override
	protected String getViewClass() {
		return "kd.bos.mvc.form.MobileFormView";
	}
}
