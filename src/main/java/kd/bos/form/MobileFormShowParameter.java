package kd.bos.form;

/**
 * The show parameter of a dynamic form on a mobile client.
 */
public class MobileFormShowParameter extends FormShowParameter {
	private static final long serialVersionUID = 1L;

	@Override
	protected String getViewClass() {
		return "kd.bos.mvc.form.MobileFormView";
	}
}
