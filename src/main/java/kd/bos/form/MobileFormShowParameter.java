package kd.bos.form;

import java.util.Map;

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

	/**
	 * The form's client config; with "locate" true when the client is to find the user's location.
	 */
	@Override
	public Map<String, Object> createClientConfig(Map<String, Object> setting) {
		Map<String, Object> config = super.createClientConfig(setting);
		// When locate is false the key is left out, not sent as false.
		if (locate) {
			config.put("locate", true);
		}
		return config;
	}

	@Override
	protected String getViewClass() {
		// Forms opened with this parameter get the mobile view class in place of the default.
		return "kd.bos.mvc.form.MobileFormView";
	}
}
