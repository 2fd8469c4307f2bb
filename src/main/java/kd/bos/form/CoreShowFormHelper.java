package kd.bos.form;

import kd.bos.bill.MobileFormPosition;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.list.ListShowParameter;

/**
 * Makes the show parameters of the platform's helper forms that controls open: the lookup (F7)
 * list of a bill, the date picker and the mobile F7 lists. Each helper form calls back the control
 * that opened it (a CloseCallBack naming its key) when it closes.
 */
public class CoreShowFormHelper {
	/** The date picker form; custom params "date", "type", "isStart", "minDate", "maxDate". */
	public static final String DATE_SELECT_FORM = "bos_dateselect";
	/** The mobile F7 list form; custom params "listShowParameter" (JSON) and the fields shown. */
	public static final String MOBILE_LIST_F7_FORM = "bos_moblistf7";
	/** The mobile F7 tree list form; custom params as MOBILE_LIST_F7_FORM. */
	public static final String MOBILE_TREE_LIST_F7_FORM = "bos_mobtreelistf7";

	/**
	 * Only static factories are offered; the class is never instantiated.
	 */
	private CoreShowFormHelper() {
	}

	/**
	 * The modal lookup list of the bill: single or multiple select, opened with the bill's F7
	 * list form when its list config names one (else with its list form).
	 */
	public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setBillFormId(billFormId);
		parameter.setLookUp(true);
		parameter.setMultiSelect(isMultiSelect);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// A missing list config, or a blank F7 list form id, leaves the parameter's default form
		// id unchanged.
		FormConfig listConfig = FormMetadataCache.getListFormConfig(billFormId);
		if (listConfig != null && StringUtils.isNotBlank(listConfig.getF7ListFormId())) {
			parameter.setFormId(listConfig.getF7ListFormId());
		}
		return parameter;
	}

	/**
	 * The modal date picker for the control with the key.
	 * @param date the current value, "start,end" for a pair
	 * @param type "date" or "daterange"
	 * @param isStart whether the control fills the start of a pair
	 * @param minDate the earliest date allowed, or null
	 * @param maxDate the latest date allowed, or null
	 */
	public static FormShowParameter createDateSelectShowForm(String key, String date, String type, boolean isStart,
			String minDate, String maxDate) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(DATE_SELECT_FORM);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("date", date);
		parameter.setCustomParam("type", type);
		parameter.setCustomParam("isStart", isStart);
		// A null minDate or maxDate is still put as a custom param, with a null value.
		parameter.setCustomParam("minDate", minDate);
		parameter.setCustomParam("maxDate", maxDate);
		// The callback has no class name and no action id; only the control with this key is
		// called back.
		parameter.setCloseCallBack(controlCallBack(key));
		return parameter;
	}

	/**
	 * The mobile F7 list showing the rows of the list parameter with a primary, second and icon
	 * field, pageRow rows at a time; modal at the bottom of the screen, or floating.
	 */
	public static FormShowParameter createMobileListF7ShowForm(String key, ListShowParameter listShowParameter,
			String primaryField, String secondField, String iconField, boolean showModal, int pageRow) {
		MobileFormShowParameter parameter = mobileF7(MOBILE_LIST_F7_FORM, key, listShowParameter, primaryField, pageRow);
		parameter.setCustomParam("secondField", secondField);
		parameter.setCustomParam("iconField", iconField);
		// mobileF7 opens the form floating. Only showModal switches it to modal, pinned at the
		// bottom, sent as the enum name "Bottom".
		if (showModal) {
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCustomParam("position", MobileFormPosition.Bottom.name());
		}
		return parameter;
	}

	/**
	 * The floating mobile F7 tree list of the list parameter, showing the primary field, pageRow
	 * rows at a time.
	 */
	public static FormShowParameter createMobileTreeListF7ShowForm(String key, ListShowParameter listShowParameter,
			String primaryField, int pageRow) {
		return mobileF7(MOBILE_TREE_LIST_F7_FORM, key, listShowParameter, primaryField, pageRow);
	}

	private static MobileFormShowParameter mobileF7(String formId, String key, ListShowParameter listShowParameter,
			String primaryField, int pageRow) {
		MobileFormShowParameter parameter = new MobileFormShowParameter();
		parameter.setFormId(formId);
		parameter.getOpenStyle().setShowType(ShowType.Floating);
		// The list parameter travels as JSON text in a custom param, so the F7 form must read it
		// back from that text.
		parameter.setCustomParam("listShowParameter", FormShowParameter.toJsonString(listShowParameter));
		parameter.setCustomParam("primaryField", primaryField);
		parameter.setCustomParam("pageRow", pageRow);
		parameter.setCloseCallBack(controlCallBack(key));
		return parameter;
	}

	private static CloseCallBack controlCallBack(String key) {
		CloseCallBack closeCallBack = new CloseCallBack();
		closeCallBack.setControlKey(key);
		return closeCallBack;
	}

	/**
	 * The app whose permissions apply to the form: the custom param "checkRightAppId" or the app
	 * the form was opened in; else the app of the form's config (its metadata).
	 */
	public static String getBizAppId(FormShowParameter parameter) {
		String appId = parameter.getCheckRightAppId();
		// A blank checkRightAppId falls through to the form's config.
		if (StringUtils.isNotBlank(appId)) {
			return appId;
		}
		FormConfig config = parameter.getFormConfig();
		// With no config on the parameter, the app is looked up in the metadata cache by form id.
		return config != null ? config.getAppId() : FormMetadataCache.getFormAppId(parameter.getFormId());
	}
}
