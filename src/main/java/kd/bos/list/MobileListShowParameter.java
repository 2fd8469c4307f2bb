package kd.bos.list;

import kd.bos.bill.MobileFormPosition;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;

/**
 * The show parameter of a list on a mobile client: laid out by the bill's mobile list config
 * and, when shown as a dialog, placed at a position of the screen.
 */
public class MobileListShowParameter extends ListShowParameter {
	private static final long serialVersionUID = 1L;

	private MobileFormPosition position;

	public MobileFormPosition getPosition() {
		return position;
	}

	public void setPosition(MobileFormPosition position) {
		this.position = position;
	}

	/**
	 * Unless a form id is set, the form is the list form of the bill's mobile list config, or
	 * "bos_moblist". With a mobile list config its caption and plugins are used; without one the
	 * form is set up as a list.
	 */
	@Override
	protected void getFormConfigFromMeta() {
		// Without a bill form id there is no mobile list config to look up.
		FormConfig mobConfig = StringUtils.isBlank(billFormId) ? null : FormMetadataCache.getMobListFormConfig(billFormId);
		if (StringUtils.isBlank(getFormId())) {
			String listFormId = mobConfig == null ? null : mobConfig.getListFormId();
			// A blank list form id in the config also falls back to "bos_moblist".
			setFormId(StringUtils.isBlank(listFormId) ? "bos_moblist" : listFormId);
		}
		if (mobConfig == null) {
			super.getFormConfigFromMeta();
			return;
		}
		// The config's plugins are appended after the form's own plugins.
		FormConfig config = FormMetadataCache.getFormConfig(getFormId());
		config.getPlugins().addAll(mobConfig.getPlugins());
		if (mobConfig.getCaption() != null) {
			config.setCaption(mobConfig.getCaption());
			// A caption the caller set is kept; the config's caption only fills a blank one.
			if (StringUtils.isBlank(getCaption())) {
				setCaption(mobConfig.getCaption().toString());
			}
		}
		setFormConfig(config);
	}

	@Override
	protected String getViewClass() {
		return "kd.bos.mvc.list.MobileListView";
	}
}
