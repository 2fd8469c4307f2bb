/*
 * Holds everything needed to open a form page and turns it into the map sent to the browser.
 * createFormShowParameter builds an instance from a raw map of open parameters: it picks a
 * subclass by type, sets the status, copies matching bean properties and keeps the other keys as
 * custom parameters. createClientConfig loads the form config if it is missing and creates the
 * plugins once. It runs them through the pre-open, custom-control and watermark events, then
 * gathers page, layout, formatting and server settings. An optional builder, looked up by the
 * subclass's simple name, can replace the client config and the view class through
 * callBuilderFunc. Instances serialize to JSON through ControlTypes.
 */
package kd.bos.form;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import kd.bos.base.BaseShowParameter;
import kd.bos.base.MobileBaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheData;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.BOSRuntime;
import kd.bos.entity.CloudInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.datamodel.FmtInfoUtils;
import kd.bos.entity.plugin.Plugin;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorPageCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.LoadWaterMarkInfoEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.rule.DecodeRulesHandle;
import kd.bos.form.watermark.WaterMark;
import kd.bos.inte.api.IInteService;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.mservice.image.IImageService;
import kd.bos.mservice.svc.watermark.IWaterMarkProxy;
import kd.bos.param.ParameterReader;
import kd.bos.parameter.ParameterShowParameter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.service.ServiceFactory;
import kd.bos.share.ShareInfo;
import kd.bos.share.ShareUrlService;
import kd.bos.url.UrlService;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.BeanUtilsBean;

@KSObject
@SdkPublic
public class FormShowParameter implements Serializable {

	private static final long serialVersionUID = 8537231501643197810L;

	/**
	 * Suffix used by getSettingKey, so a form id "abc" gives the key "abc.FormSetting".
	 */
	protected static final String FORM_SETTING = "FormSetting";

	private static final String BOS_FORM_METADATA = "bos-form-metadata";

	/**
	 * Used only by the watermark loading steps below.
	 */
	private static final Log log = LogFactory.getLog("FormShowParameter");

	private boolean debugModel;

	private String parentFormId;
	private String formId;
	private OpenStyle openStyle;
	private String parentPageId;
	private String pageId;
	protected String appId;
	private String rootPageId;
	/**
	 * createFormShowParameter puts every key without a setter here. setCustomParams may replace
	 * the whole map only while is_Initialized is false.
	 */
	private Map<String, Object> customParams = new HashMap<String, Object>();
	/**
	 * Written to the client config under "clientParams" only when it holds at least one entry.
	 */
	private Map<String, Object> clientParams = new HashMap<String, Object>();
	private String caption;
	private String subSystemId;

	/**
	 * Left out of the client config while it is none.
	 */
	private AnimationType animationType = AnimationType.none;

	/**
	 * Defaults to true. Only a false value reaches the client config, and it is written after the
	 * form config's own value, so either source can hide the title.
	 */
	private boolean is_ShowTitle = true;
	private boolean is_ShowClose = true;
	private boolean is_ListentimerElapsed = false;
	protected FormConfig formConfig;

	private boolean hasRight;

	private String permissionItemId;

	private int cancelRight;

	private boolean cancelDataRight;

	private CloseCallBack closeCallBack;

	/**
	 * A millisecond timestamp that isMeetExpireThreshold subtracts from the current time.
	 */
	private long cacheExpireTime;

	/**
	 * Changes only through setSendToClient, and only when one of two system properties is "true".
	 */
	private boolean sendToClient;
	private boolean is_ShowFullScreen;

	/**
	 * When false, loadWaterMarkInfo returns at once and the client config gets no "watermark" key.
	 */
	private boolean showWaterMark = Boolean.TRUE;

	private String shareId;

	/**
	 * Defaults to ADDNEW. createClientConfig sends the numeric status only when it differs from
	 * ADDNEW.
	 */
	protected OperationStatus status = OperationStatus.ADDNEW;

	/**
	 * Toggled by beginInit and endInit. While it is true, setCustomParams throws instead of
	 * replacing the map.
	 */
	private boolean is_Initialized;
	private static final String CONSTANT_FORMID = "formId";
	private static final String CONSTANT_APPID = "appId";
	private static final String MAINPAGEID = "mainPageId";
	private static final String PATCHVERSION = "patchVersion";
	private static final String COSMIC_BIZ = "cosmic_biz";
	private static final String COSMIC_BOS = "cosmic_bos";
	/**
	 * Maps model type names to the class that createFormShowParameter instantiates. The static
	 * block below fills it, and putPTypes adds entries or replaces existing ones.
	 */
	private static Map<String, Class<?>> ptypes = new HashMap<>();

	private String sessionId;

	/**
	 * Uses HashMap.put, so registering a name that is already present replaces its class.
	 */
	public static void putPTypes(String name, Class<?> classz) {
		if (ptypes == null) {
			ptypes = new HashMap<>();
		}
		ptypes.put(name, classz);
	}

	/**
	 * Both builder fields are transient, so a deserialized copy starts with them unset and looks
	 * the builder up again.
	 */
	private transient boolean isFormShowParameterBuilderInit = false;

	protected transient FormShowParameterBuilder formShowParameterBuilder;

	/**
	 * The lookup is lazy and keyed by the runtime class's simple name, so a ListShowParameter asks
	 * for "ListShowParameter". The flag records a null result as well, so a failed lookup is not
	 * repeated.
	 */
	private FormShowParameterBuilder getBuilder() {

		if (formShowParameterBuilder == null && !isFormShowParameterBuilderInit) {

			formShowParameterBuilder = FormShowParameterBuilder.create(this.getClass().getSimpleName());

			if (formShowParameterBuilder != null) {
				formShowParameterBuilder.setFormShowParameter(this);
			}
			isFormShowParameterBuilderInit = true;
		}

		return formShowParameterBuilder;
	}

	@SdkInternal
	@Override
	public String toString() {
		// Serializes through the same JSON path as toJsonString.
		return toJsonString(this);
	}

	@SdkInternal
	public static String toJsonString(FormShowParameter type) {

		return ControlTypes.toJsonString(type);
	}

	@SdkInternal
	public static FormShowParameter fromJsonString(String str) {
		// The cast assumes the JSON describes a FormShowParameter or one of its subclasses.
		return (FormShowParameter) ControlTypes.fromJsonStringToObj(str);
	}

	/**
	 * add custom plugin, the plugin is dynamic script.
	 * 
	 * @param pluginClassName
	 */
	public void addCustPlugin(String pluginClassName) {
		// The plugin is marked dynamic and named only by its class name. The form config's plugin
		// factory resolves it later, in createPlugin or createClientConfig.
		Plugin plugin = new Plugin();
		plugin.setDynamicPlugin(true);
		plugin.setClassName(pluginClassName);

		// formConfig may still be null when only the form id is set, so it is loaded from metadata
		// before the plugin list is touched.
		this.initFormConfig();

		this.formConfig.getPlugins().add(plugin);
	}

	@SdkInternal
	public List<IFormPlugin> createPlugin() {
		// Needs formConfig to be set already, through setFormConfig or initFormConfig. Unlike
		// createClientConfig, it does not load the config itself.
		return formConfig.createPlugin(getScriptPluginClass(), getFormId());
	}

	/**
	 * 创建FormShowParameter
	 *
	 * @param openParameter
	 * @return
	 */
	@SdkInternal
	public static FormShowParameter createFormShowParameter(Map<String, Object> openParameter) {
		String formId = (String) openParameter.get(CONSTANT_FORMID);
		FormShowParameter showParameter;
		// The type key picks the subclass. "list" and "mobilelist" are built directly; any other
		// value falls back to the model type stored in the form's metadata.
		String type = (String) openParameter.get("type");

		if ("list".equals(type)) {
			ListShowParameter lShowParameter = new ListShowParameter();
			String billFormId = (String) openParameter.get("billFormId");
			lShowParameter.setBillFormId(billFormId);
			Object linkQueryPkIds = openParameter.get("linkQueryPkIds");
			// Link-query ids are read only when the value is a List. Other value types are
			// ignored.
			if (linkQueryPkIds instanceof List) {
				List linkQueryPkIdList = (List) linkQueryPkIds;
				if (!linkQueryPkIdList.isEmpty()) {
					for (Object linkQueryPkId : linkQueryPkIdList) {
						lShowParameter.addLinkQueryPkId(linkQueryPkId);
					}
				}
			}
			Object linkQueryPkIdIntervals = openParameter.get("linkQueryPkIdIntervals");
			if (linkQueryPkIdIntervals instanceof List) {
				// Each interval is a two-element list of numbers, turned into longs. For example
				// [[1,5]] calls addLinkQueryPkId(1L, 5L); a list with fewer than two elements
				// throws IndexOutOfBoundsException.
				List<List<Number>> linkQueryPkIdIntervalList = (List) linkQueryPkIdIntervals;
				if (!linkQueryPkIdIntervalList.isEmpty()) {
					for (List<Number> linkQueryPkIdInterval : linkQueryPkIdIntervalList) {
						lShowParameter.addLinkQueryPkId(linkQueryPkIdInterval.get(0).longValue(), linkQueryPkIdInterval.get(1).longValue());
					}
				}
			}
			showParameter = lShowParameter;
		} else if ("mobilelist".equals(type)) {
			MobileListShowParameter mlShowParameter = new MobileListShowParameter();
			String billFormId = (String) openParameter.get("billFormId");
			mlShowParameter.setBillFormId(billFormId);
			showParameter = mlShowParameter;
		} else {
			// The metadata lookup below needs a form id, so this branch refuses to go on without
			// one.
			if (openParameter.get(CONSTANT_FORMID) == null) {
				throw new KDException(BosErrorCode.variableNotFound);
			}

			FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
			// A form whose metadata has no model type is treated as "form". The type string is
			// then looked up in ptypes.
			type = formConfig.getModelType();
			if (type == null) {
				type = "form";
			}
			Class<?> clasz = ptypes.get(type);
			showParameter = TypesContainer.createInstance(clasz);
			String pkId = (String) openParameter.get("pkId");
			// 如果pkId为空则不向showParameter写Status
			if (StringUtils.isNotEmpty(pkId)) {
				// The capital "Status" key is compared with VIEW's numeric value as a string. Any
				// other value, including an absent one, gives EDIT.
				String status = (String) openParameter.get("Status");
				if (Integer.toString(OperationStatus.VIEW.getValue()).equals(status)) {
					showParameter.status = OperationStatus.VIEW;
				} else {
					showParameter.status = OperationStatus.EDIT;
				}
			}
			showParameter.setFormConfig(formConfig);
		}
		// 如果是分享连接做参数处理
		setShareFlag(openParameter, formId, showParameter);
		try {
			// Removing these keys stops BeanUtils from setting app id, right flags and permission
			// item from the incoming map. Here, app id can only come from the "app" key.
			openParameter.remove(CONSTANT_APPID);
			openParameter.remove("appid");
			openParameter.remove("ticket");
			openParameter.remove("hasRight");
			openParameter.remove("cancelRight");
			openParameter.remove("cancelDataRight");
			openParameter.remove("permissionItemId");

			// Only a string value is matched, against the enum names of VIEW, ADDNEW and EDIT. An
			// unmatched string leaves the status unchanged but is still removed; a non-string
			// value stays in the map.
			Object status = openParameter.get("status");
			if (status instanceof String) {
				if (OperationStatus.VIEW.toString().equals(status)) {
					showParameter.status = OperationStatus.VIEW;
				} else if (OperationStatus.ADDNEW.toString().equals(status)) {
					showParameter.status = OperationStatus.ADDNEW;
				} else if (OperationStatus.EDIT.toString().equals(status)) {
					showParameter.status = OperationStatus.EDIT;
				}
				openParameter.remove("status");
			}
			// remove returns the value and drops the key, so "app" is never copied as a property
			// or kept as a custom parameter.
			String appId = (String) openParameter.remove("app");
			// BeanUtils里不处理 Maps, Collections, 数组，也就是说，类不具备publicget/set方法
			Object customParamsValue = openParameter.get("customParams");
			if (customParamsValue instanceof String) {
				// A string value is URL-decoded as UTF-8 JSON and merged into the existing custom
				// parameters. For example "%7B%22a%22%3A1%7D" decodes to {"a":1}. A non-string
				// value stays in the map for copyProperties.
				String customParamsJson = URLDecoder.decode((String) customParamsValue, "UTF-8");
				Map<String, Object> customParams = (Map<String, Object>) SerializationUtils.fromJsonString(customParamsJson, Map.class);
				showParameter.getCustomParams().putAll(customParams);
				openParameter.remove("customParams");
			}

			// Sets every key that matches a writable bean property and converts the value to the
			// property's type.
			BeanUtils.copyProperties(showParameter, openParameter);
			// The caption is set again by hand because the incoming value may be a per-language
			// map rather than a string.
			Object captionStr = getCaptionStrFromOpenParam(openParameter);
			if (!ObjectUtils.isEmpty(captionStr)) {
				showParameter.setCaption((captionStr).toString());
			}

			// A blank "app" value keeps whatever app id the instance already had.
			if (StringUtils.isNotBlank(appId)) {
				showParameter.setAppId(appId);
			}

			// copyProperties自动到setCustomParams，但不放到CustomParams上，取出来添加到CustomParams中
			if (openParameter != null && openParameter.size() > 0) {

				Iterator<String> iter = openParameter.keySet().iterator();
				while (iter.hasNext()) {
					String propName = iter.next();

					// A key with no setter becomes a custom parameter, so an unknown key "billno"
					// is later read with getCustomParam("billno"). Keys with setters were already
					// copied and are skipped.
					boolean bWriteable = BeanUtilsBean.getInstance().getPropertyUtils().isWriteable(showParameter,
							propName);

					if (!bWriteable) {
						// 放置 自定义参数对象
						showParameter.setCustomParam(propName, openParameter.get(propName));

						continue;
					}
				}
			}

		} catch (IllegalAccessException | InvocationTargetException e) {

			// The checked exceptions from BeanUtils and URL decoding are rethrown unchecked,
			// keeping the original as the cause.
			throw new RuntimeException(e.getMessage(), e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage(), e);
		}

		return showParameter;

	}

	@SimplePropertyAttribute
	@KSMethod
	public String getFormId() {
		return formId;
	}

	@KSMethod
	public void setFormId(String value) {
		// Stores the id in lower case, so "BD_Material" becomes "bd_material". The value must not
		// be null.
		formId = value.toLowerCase();
	}

	@SimplePropertyAttribute
	@KSMethod
	public String getParentFormId() {
		return parentFormId;
	}

	@KSMethod
	public void setParentFormId(String parentFormId) {
		this.parentFormId = parentFormId;
	}

	@SimplePropertyAttribute
	@KSMethod
	public final String getParentPageId() {
		return parentPageId;
	}

	@KSMethod
	public final void setParentPageId(String value) {
		parentPageId = value;
	}

	@KSMethod
	@SimplePropertyAttribute
	public String getAppId() {

		return appId;
	}

	/**
	 * app编码不能设置错误，不能使用pageId、formId等编码
	 * 
	 * @param appId
	 */
	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * 取元数据需要的appId,优先从自定义参数 ServiceAppId 中获取,
	 * 否则取表单配置上的appid(为空按bos),再否则按formid找元数据上的appid,最后按业务应用转换bos
	 * 
	 * @return
	 */
	public String getServiceAppId() {
		String serviceAppId = "";
		// A non-blank custom parameter wins. A blank one falls through to the form config, where a
		// missing app id counts as "bos", and then to the metadata lookup. Each result then passes
		// through convertBOSAppId.
		if (StringUtils.isNotBlank((CharSequence) this.getCustomParam("ServiceAppId"))) {
			serviceAppId = this.getCustomParam("ServiceAppId");
		} else if (this.formConfig != null) {
			serviceAppId = formConfig.getAppId();
			serviceAppId = (serviceAppId == null ? "bos" : serviceAppId);
		} else {

			serviceAppId = FormMetadataCache.getFormAppId(this.getFormId());
		}
		serviceAppId = convertBOSAppId(serviceAppId);
		return serviceAppId;
	}

	protected String convertBOSAppId(String serviceAppId) {
		// AppId为bos且业务应用不属于平台云、虚拟云或迁移应用时，转换为业务应用编码
		if ("bos".equals(serviceAppId) && this.appId != null) {
			// For example, a service app "bos" with this.appId naming an app in an ordinary
			// business cloud, whose number is not in bampMoveAppList, returns that app's number.
			// Every other case keeps "bos".
			AppInfo appInfo = EntityMetadataCache.getAppInfo(this.appId);
			if (appInfo != null && !BOSRuntime.isBOSCloud(appInfo.getCloudId())
					&& !CloudInfo.isVirtualCloud(appInfo.getCloudId()) && !isBAMPMoveApp(appInfo.getNumber())) {
				serviceAppId = appInfo.getNumber();
			}
		}
		return serviceAppId;
	}

	/**
	 * App numbers that convertBOSAppId never substitutes for "bos".
	 */
	private static Set<String> bampMoveAppList = new HashSet<>(7);

	static {
		ptypes.put("form", FormShowParameter.class);
		ptypes.put("bill", BillShowParameter.class);
		ptypes.put("base", BaseShowParameter.class);
		ptypes.put("list", ListShowParameter.class);
		ptypes.put("parameter", ParameterShowParameter.class);
		ptypes.put("mobilebase", MobileBaseShowParameter.class);
		ptypes.put("mobilebill", MobileBillShowParameter.class);
		ptypes.put("mobileform", MobileFormShowParameter.class);
		ptypes.put("mobilelist", MobileListShowParameter.class);
		// The mobile tree list uses the same class as the mobile list.
		ptypes.put("mobiletreelist", MobileListShowParameter.class);
		bampMoveAppList.add("base");
		bampMoveAppList.add("cts");
		bampMoveAppList.add("secm");
		bampMoveAppList.add("customize");
		bampMoveAppList.add("open");
		bampMoveAppList.add("sbd");
		bampMoveAppList.add("mpdm");
		bampMoveAppList.add("gmc");
	}

	private boolean isBAMPMoveApp(String bizappId) {
		if (bampMoveAppList.contains(bizappId)) {
			return true;
		}
		return false;
	}

	public String getCheckRightAppId() {
		String checkRightAppId = null;
		// A non-blank "checkRightAppId" custom parameter wins. A blank or missing one falls back
		// to appId.
		if (this.customParams.containsKey("checkRightAppId")) {
			checkRightAppId = this.getCustomParam("checkRightAppId");
		}
		if (StringUtils.isBlank(checkRightAppId)) {
			checkRightAppId = this.appId;
		}
		return checkRightAppId;
	}

	@SimplePropertyAttribute
	@KSMethod
	public final String getPageId() {
		// The getter creates the id on first use: a random UUID without dashes, 32 hex characters.
		// For a NewWindow or IFrame show type it is prefixed "root" and also stored as rootPageId.
		// The open style is read only at that moment, so it must be set before the first call.
		if (StringUtils.isBlank(pageId)) {
			pageId = UUID.randomUUID().toString().replace("-", "").replace("#", "");
			if (this.getOpenStyle().getShowType() == ShowType.NewWindow
					|| this.getOpenStyle().getShowType() == ShowType.IFrame) {
				pageId = "root" + pageId;
				rootPageId = pageId;

			}
		}

		return pageId;
	}

	@KSMethod
	public final void setPageId(String value) {
		pageId = value;
	}

	@SimplePropertyAttribute
	@SdkInternal
	public final String getSessionId() {
		// Copied lazily from the request context's global session id. Without a context it stays
		// null and is tried again on the next call.
		if (StringUtils.isBlank(sessionId) && RequestContext.get() != null) {
			sessionId = RequestContext.get().getGlobalSessionId();
		}
		return sessionId;
	}

	@SdkInternal
	public final void setSessionId(String value) {
		sessionId = value;
	}

	@SimplePropertyAttribute
	@KSMethod
	public final Map<String, Object> getCustomParams() {
		return customParams;
	}

	@KSMethod
	public void setCustomParams(Map<String, Object> value) {
		// Once endInit has run, only single entries may change through setCustomParam.
		if (is_Initialized) {
			throw new RuntimeException(
					ResManager.loadKDString("不允许设置自定义参数对象，请使用 setCustomParam方法", "FormShowParameter_0", "bos-form-metadata"));
		}
		// A null map is ignored. Any other map becomes the backing map itself, so later changes
		// the caller makes to it show up here.
		if (value != null) {
			customParams = value;
		}
	}

	@SimplePropertyAttribute
	@KSMethod
	public final String getCaption() {
		return caption;
	}

	@KSMethod
	public final void setCaption(String value) {
		caption = value;
	}

	@KSMethod
	public String getFormName() {
		// A non-blank caption wins, then the form config's caption, then "". The fallback needs
		// formConfig to be set.
		if (StringUtils.isNotBlank(getCaption())) {
			return getCaption();
		}
		return getFormConfig().getCaption() == null ? ""
				: getFormConfig().getCaption().toString();
	}

	/**
	 * 标识formid
	 * 
	 * @return
	 */
	@SdkInternal
	public String getIdentifyFormId() {
		return this.getFormId();
	}

	@SimplePropertyAttribute
	@SdkInternal
	public final String getSubSystemId() {
		return subSystemId;
	}

	@SdkInternal
	public final void setSubSystemId(String value) {
		subSystemId = value;
	}

	public FormShowParameter() {
		// The open style starts non-null because getPageId and createClientConfig read it without
		// a null check.
		openStyle = new OpenStyle();
	}

	@ComplexPropertyAttribute
	@KSMethod
	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	public void setOpenStyle(OpenStyle value) {
		openStyle = value;
	}

	@ComplexPropertyAttribute
	@KSMethod
	@SdkInternal
	public FormConfig getFormConfig() {

		return formConfig;
	}

	/**
	 * 内部使用
	 * 
	 * @return
	 */
	@SdkInternal
	public FormShowParameter getShowParameter() {
		return this;
	}

	@SdkInternal
	public void setFormConfig(FormConfig config) {
		formConfig = config;
	}

	@KSMethod
	public boolean isShowTitle() {
		return is_ShowTitle;
	}

	@KSMethod
	public void setShowTitle(boolean isShowTitle) {
		is_ShowTitle = isShowTitle;
	}

	public boolean isShowClose() {
		return is_ShowClose;
	}

	public void setShowClose(boolean showClose) {
		is_ShowClose = showClose;
	}

	@SimplePropertyAttribute(name = "isShowFullScreen")
	public boolean isShowFullScreen() {
		return is_ShowFullScreen;
	}

	public void setShowFullScreen(boolean isShowFullScreen) {
		is_ShowFullScreen = isShowFullScreen;
	}

	public boolean isShowWaterMark() {
		return showWaterMark;
	}

	public void setShowWaterMark(boolean showWaterMark) {
		this.showWaterMark = showWaterMark;
	}

	@SimplePropertyAttribute
	public String getShareId() {
		return shareId;
	}

	public void setShareId(String shareId) {
		this.shareId = shareId;
	}

	@SdkInternal
	public Map<String, Object> createClientConfig(Map<String, Object> setting) {

		// Loads the form config when only the form id was given, since most of the steps below
		// read formConfig.
		this.initFormConfig();

		Map<String, Object> config = new HashMap<>(16);

		// The plugin list is created once here and shared by the pre-open, custom-control and
		// watermark steps.
		List<IFormPlugin> plugins = getFormConfig().createPlugin(getScriptPluginClass(), getFormId());

		// The caption is written before the cancel check, so even the 403 config carries one.
		boolean notShowForm = couldnotShowForm(plugins, config);

		if (StringUtils.isNotBlank(this.getCaption())) {
			config.put("caption", new LocaleString(this.getCaption()));
		} else {
			config.put("caption", this.getFormConfig().getCaption());
		}

		if (notShowForm) {

			// On cancel, the config holds only the caption, "cancel", "cancelMessage" and this
			// error code.
			config.put("errorCode", ErrorPageCode.ERROR_403);

			return config;
		}
		// client open office use
		DynamicObject paramData = ParameterReader.getPublicParameter();
		// The office edit mode is sent only when the public parameters hold a non-blank
		// "file_edit_mode".
		if (paramData != null && StringUtils.isNotBlank(paramData.get("file_edit_mode"))) {
			config.put("officeEditMode", paramData.get("file_edit_mode"));
		}
		config.put("parentPageId", getParentPageId());
		// Calling getPageId here can create the page id and, for new windows and iframes, the root
		// page id.
		config.put("pageId", getPageId());
		config.put("appId", getServiceAppId());

		if (this.getCustomParam(MAINPAGEID) != null) {
			config.put(MAINPAGEID, this.getCustomParam(MAINPAGEID));
		}

		if (status != OperationStatus.ADDNEW) {
			config.put("status", status.getValue());
		}

		if (StringUtils.isNotBlank(this.getCaption())) {
			config.put("caption", new LocaleString(this.getCaption()));
		} else {
			config.put("caption", this.getFormConfig().getCaption());
		}

		if (animationType != AnimationType.none) {
			config.put("animation", animationType);
		}

		// An inline-style width wins over the form config's width. When neither is set, no width
		// is sent. Height below follows the same rule.
		if (openStyle.getInlineStyleCss() != null && openStyle.getInlineStyleCss().getWidth() != null) {
			config.put("width", openStyle.getInlineStyleCss().getWidth());
		} else if (formConfig.getWidth() != null) {
			config.put("width", getFormConfig().getWidth().toString());
		}

		if (openStyle.getInlineStyleCss() != null && openStyle.getInlineStyleCss().getHeight() != null) {
			config.put("height", openStyle.getInlineStyleCss().getHeight());
		} else if (formConfig.getHeight() != null) {
			config.put("height", getFormConfig().getHeight().toString());
		}

		if (!formConfig.isShowTitle()) {
			config.put("isShowTitle", getFormConfig().isShowTitle());
		}

		if (!is_ShowTitle) {
			config.put("isShowTitle", is_ShowTitle);
		}

		if (!is_ShowClose) {
			config.put("isShowClose", false);
		}

		config.put("formId", getFormId());
		config.put("version", formConfig.getVersion());
		// 前端最终跳转的url路径名
		config.put("type", "kdform");

		// The form designer and the print designer get the isCosmicUI flag.
		if (this.isBOSDesigner()) {
			config.put("isCosmicUI", true);
		}

		// Plugins can add control metas to the config here, before the open style and client
		// parameters are written.
		loadCustomControlMetas(plugins, config);

		config.put("openStyle", openStyle.getConfig());

		if (clientParams.size() > 0) {
			config.put("clientParams", clientParams);
		}

		Map<String, Object> fmtInfo = new HashMap<String, Object>();

		Map<String, Object> numFmtInfo = getNumFmtInfo();

		fmtInfo.put("numFmtInfo", numFmtInfo);
		// Only the root page, or a page replacing the home page, gets user formatting, main
		// currency format, attachment settings and user i18n data.
		if (this.getPageId().equals(this.getRootPageId())
				|| this.getOpenStyle().getClientShowType() == ShowType.ReplaceHomePage) {
			fmtInfo.put("userFmtInfo", this.getFmtInfo());
			fmtInfo.put("_MainCurrency_", FmtInfoUtils.getMainCurrencyFmt());
			// 附件设置
			IAttachmentService attService = ServiceFactory.getService(IAttachmentService.class);
			config.putAll(attService.getAttSetting());

			config.put("i18nUserInfo", this.getI18nUserInfo());

		}
		config.put("fmtInfo", fmtInfo);
		String mobDomainUrl = UrlService.getMobileDomainContextUrl();
		config.put("mobdomainurl", mobDomainUrl);

		String imageFullUrl = UrlService.getCheckAuthImageUrl("");
		String fileServerUrl = UrlService.getCheckAuthImageUrl("");

		config.put("fileserver", fileServerUrl);
		config.put("imageurl", imageFullUrl);
		String imageVersion = System.getProperty("imageserver.imageversion");
		// Falls back to "0.5" when the system property is unset or empty.
		if (StringUtils.isEmpty(imageVersion))
			config.put("imgversion", "0.5");
		else
			config.put("imgversion", imageVersion);

		if (isShowFullScreen()) {
			config.put("isShowFullScreen", isShowFullScreen());
		}
		RequestContext.get();

		String wsurl = System.getProperty("websocket.wsurl");
		Map<String, String> wsconfig = new HashMap<>();
		// The "websocket.wsurl" system property wins. The URL service is asked only when the
		// property is blank.
		if (StringUtils.isBlank(wsurl)) {

			wsurl = UrlService.getWebSocketPreUrl();

		}

		wsconfig.put("wsurl", wsurl);
		config.put("wsconfig", wsconfig);

		String attachmentfileServerUrl = UrlService.getAttachmentFullUrl("");
		config.put("attachmentserver", attachmentfileServerUrl);

		Map<String, Object> imageSetting = this.getImageSetting();
		config.putAll(imageSetting);

		// A plugin-supplied watermark wins over the stored setting; the watermark step is skipped
		// when showWaterMark is false.
		this.loadWaterMarkInfo(plugins, config);
		config.put("bizAppId", this.getAppId());
		// 设置公钥
		config.put("publicKey", DecodeRulesHandle.getRsaPublicKey());
		// 设置编码
		config.put("kdEncoding", formConfig.getKdEncoding());

		config.put("invokeTimeout", this.getInvokeTimeout());

		// When a builder exists, it may return a different map. A null result falls back to this
		// config.
		return callBuilderFunc(() -> {
			return formShowParameterBuilder.createClientConfig(config);
		}, () -> config);

	}

	private Map<String, Object> getImageSetting() {
		IImageService iImageService = ServiceFactory.getService(IImageService.class);
		return iImageService.getImageSetting();
	}

	private FileService getFileService() {
		return FileServiceFactory.getAttachmentFileService();
	}

	private Map<String, Object> getFmtInfo() {
		IInteService inteService = ServiceFactory.getService(IInteService.class);
		// The request context's user id must parse as a long, or NumberFormatException is thrown;
		// getI18nUserInfo has the same rule.
		return inteService.getUserFormFormat(Long.parseLong(RequestContext.get().getUserId()));
	}

	private Map<String, Object> getI18nUserInfo() {

		IInteService inteService = ServiceFactory.getService(IInteService.class);
		return inteService.getUserInfo(Long.parseLong(RequestContext.get().getUserId()));
	}

	// 输出个性化控件的脚本
	private void loadCustomControlMetas(List<IFormPlugin> plugins, Map<String, Object> config) {
		// A single event object is passed to every plugin in turn, so each plugin sees what
		// earlier ones added. "metas" is written only if it ends up non-empty.
		LoadCustomControlMetasArgs e = new LoadCustomControlMetasArgs(this, config);

		for (IFormPlugin plugIn : plugins) {
			plugIn.loadCustomControlMetas(e);
		}

		List<Map<String, Object>> items = e.getItems();
		Map<String, Object> metas = new HashMap<>(2);
		if (e.getInvisibleInstructions().size() > 0) {
			metas.put("invisible", e.getInvisibleInstructions());
		}
		if (items.size() > 0) {
			metas.put("items", items);
		}
		if (!metas.isEmpty()) {
			config.put("metas", metas);
		}
	}

	/**
	 * Every plugin's preOpenForm runs even after one has cancelled. Cancel is checked once, after
	 * the loop.
	 */
	protected boolean couldnotShowForm(List<IFormPlugin> plugins, Map<String, Object> config) {
		PreOpenFormEventArgs e = new PreOpenFormEventArgs(this);

		for (IFormPlugin plugIn : plugins) {
			plugIn.preOpenForm(e);
		}
		if (e.isCancel()) {
			config.put("cancel", true);
			config.put("cancelMessage", e.getCancelMessage());

			return true;
		}

		return false;
	}

	@SdkInternal
	protected Class<?> getScriptPluginClass() {
		return FormConfig.class;
	}

	private Map<String, Object> getNumFmtInfo() {
		// A fresh map on each call with five constant symbol entries, the same for every user.
		Map<String, Object> numFmtInfo = new HashMap<String, Object>();
		numFmtInfo.put("nds", ".");
		numFmtInfo.put("ngs", ",");
		numFmtInfo.put("cnp", "-");
		numFmtInfo.put("cpp", "");
		numFmtInfo.put("nsi", "");
		return numFmtInfo;
	}

	@SdkInternal
	public void initFormConfig() {
		// Loads only when no config is set, so one set through setFormConfig is kept.
		// getFormConfigFromMeta can be overridden to change the source.
		if (formConfig == null) {
			getFormConfigFromMeta();
		}
	}

	protected void getFormConfigFromMeta() {
		FormConfig fConfig = FormMetadataCache.getFormConfig(this.getFormId());
		this.setFormConfig(fConfig);
	}

	@SdkInternal
	public IFormView createView() {
		// The view class name comes from the builder when it has one, otherwise from getViewClass.
		return TypesContainer.createInstance(getViewClassImpl());
	}

	public IFormView createViewForWebApi() {

		// Always throws for this class.
		throw new RuntimeException("Form  no suport WebApi");
	}

	private String getViewClassImpl() {

		return callBuilderFunc(() -> {
			return formShowParameterBuilder.getViewClass();
		}, this::getViewClass);
	}

	@SdkInternal
	protected String getViewClass() {
		return "kd.bos.mvc.form.FormView";
	}

	/**
	 * 统一调用处理函数
	 * 
	 * @param builderFunc
	 * @param defaultFunc
	 * @return
	 */
	protected <R> R callBuilderFunc(Supplier<R> builderFunc, Supplier<R> defaultFunc) {
		// getBuilder() runs the lazy lookup first, so the builder lambdas can read
		// formShowParameterBuilder directly. A null builder result falls to the default: a builder
		// with no view class gives "kd.bos.mvc.form.FormView".
		R r = null;
		if (getBuilder() != null) {
			r = builderFunc.get();
		}
		if (r == null && defaultFunc != null) {
			r = defaultFunc.get();
		}
		return r;
	}

	@ComplexPropertyAttribute
	@KSMethod
	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	@KSMethod
	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	@KSMethod
	@SuppressWarnings("unchecked")
	public <T> T getCustomParam(String name) {
		// The cast is unchecked, so a wrong T shows up as ClassCastException where the caller uses
		// the value.
		return (T) this.customParams.get(name);
	}

	@KSMethod
	public void setCustomParam(String name, Object value) {

		this.customParams.put(name, value);
	}

	@KSMethod
	public void setClientParam(String name, Object value) {
		this.clientParams.put(name, value);
	}

	@SimplePropertyAttribute
	@KSMethod
	public String getRootPageId() {
		return rootPageId;
	}

	public void setRootPageId(String rootPageId) {
		this.rootPageId = rootPageId;
	}

	@KSMethod
	public OperationStatus getStatus() {
		return status;
	}

	@KSMethod
	public void setStatus(OperationStatus value) {
		this.status = value;
	}

	@SdkInternal
	@SimplePropertyAttribute
	public int getStatusValue() {
		// Reads the numeric value of the current status and needs status to be non-null.
		return status.getValue();
	}

	@SdkInternal
	public void setStatusValue(int statusValue) {
		// Converts the number back through OperationStatus.forValue.
		this.status = OperationStatus.forValue(statusValue);
	}

	public String getSettingKey() {
		// For example, form id "bd_material" gives "bd_material.FormSetting".
		return new StringBuilder().append(this.getFormId()).append(".").append(FORM_SETTING).toString();
	}

	/**
	 * 初始化用，设置自定义参数请使用setcustomParam。不允许替换customParam
	 */
	@SdkInternal
	public void beginInit() {
		// Opens the window in which setCustomParams may replace the whole map. endInit closes it.
		this.is_Initialized = false;
	}

	@SdkInternal
	public void endInit() {
		this.is_Initialized = true;
	}

	@SdkInternal
	public boolean isInitialized() {
		return this.is_Initialized;
	}

	@SdkInternal
	public boolean isListentimerElapsed() {
		return is_ListentimerElapsed;
	}

	@SdkInternal
	public void setListentimerElapsed(boolean isListentimerElapsed) {
		this.is_ListentimerElapsed = isListentimerElapsed;
	}

	@SimplePropertyAttribute(name = "DebugModel")
	public boolean isDebugModel() {
		return debugModel;
	}

	public void setDebugModel(boolean debugModel) {
		this.debugModel = debugModel;
	}

	public AnimationType getAnimationType() {
		return animationType;
	}

	public void setAnimationType(AnimationType animationType) {
		this.animationType = animationType;
	}

	@SimplePropertyAttribute(name = "HasRight")
	public boolean isHasRight() {
		return hasRight;
	}

	public void setHasRight(boolean hasRight) {
		this.hasRight = hasRight;
	}

	@SimplePropertyAttribute(name = "CancelRight")
	public int getCancelRight() {
		return cancelRight;
	}

	public void setCancelRight(int cancelRight) {
		this.cancelRight = cancelRight;
	}

	@SimplePropertyAttribute(name = "CancelDataRight")
	public boolean isCancelDataRight() {
		return cancelDataRight;
	}

	public void setCancelDataRight(boolean cancelDataRight) {
		this.cancelDataRight = cancelDataRight;
	}

	public String getPermissionItemId() {
		// A blank id falls back to a fixed default permission item id.
		return StringUtils.isBlank(permissionItemId) ? "47150e89000000ac" : permissionItemId;
	}

	public void setPermissionItemId(String permissionItemId) {
		this.permissionItemId = permissionItemId;
	}

	@SimplePropertyAttribute
	@SdkInternal
	public long getCacheExpireTime() {
		return cacheExpireTime;
	}

	@SdkInternal
	public void setCacheExpireTime(long cacheExpireTime) {
		this.cacheExpireTime = cacheExpireTime;
	}

	@SdkInternal
	public boolean isMeetExpireThreshold() {
		// Elapsed milliseconds are compared with the page cache timeout, taken as seconds times
		// 1000, divided by a random factor in [1.2, 2.2). With a 3600 s timeout, the threshold
		// falls between about 1636 s and 3000 s.
		long expireThreshold = System.currentTimeMillis() - cacheExpireTime;

		Random random = new SecureRandom();
		Double val = random.nextDouble() + 1.2;
		return expireThreshold > CacheKeyUtil.getPageCacheKeyTimeout() / val * 1000;
	}

	@SdkInternal
	public QingCachedFormParameter createQingCachedFormParameter() {
		// Passes the live custom-parameter map, not a copy made here.
		return new QingCachedFormParameter(getFormId(), getAppId(), getCaption(), getCustomParams());
	}

	@SdkInternal
	public boolean isSendToClient() {
		return sendToClient;
	}

	@KSMethod
	public void setSendToClient(boolean sendToClient) {
		// The argument takes effect only when "allowformsendToClient" or "audit.enable" is "true".
		// Otherwise the call changes nothing.
		if ("true".equals(System.getProperty("allowformsendToClient"))
				|| "true".equals(System.getProperty("audit.enable")))
			this.sendToClient = sendToClient;
	}

	private void loadWaterMarkInfo(List<IFormPlugin> plugins, Map<String, Object> config) {
		log.info("loadWaterMarkInfo  start ");
		if (!showWaterMark) {
			return;
		}

		// 调用插件
		LoadWaterMarkInfoEventArgs e = new LoadWaterMarkInfoEventArgs(this);
		WaterMark waterMark = null;
		for (IFormPlugin plugIn : plugins) {
			plugIn.setWaterMarkInfo(e);
		}
		// A watermark set by any plugin wins. Without one, the setting stored for the form is
		// used. Either way, the watermark service fills in the text before it goes into the
		// config.
		if (e.getWaterMark() != null) {
			waterMark = e.getWaterMark();
			log.info("LoadWaterMarkInfoEventArgs getWaterMark is --- " + SerializationUtils.toJsonString(waterMark));
		} else {
			waterMark = getWaterMarkInfoFromSetting();
			log.info("getWaterMarkInfoFromSetting is --- " + SerializationUtils.toJsonString(waterMark));
		}

		IWaterMarkProxy wmservice = ServiceFactory.getService(IWaterMarkProxy.class);
		waterMark = wmservice.setWaterMarkText(waterMark);
		config.put("watermark", waterMark);
		log.info("return final result is --- " + SerializationUtils.toJsonString(waterMark));
	}

	private WaterMark getWaterMarkInfoFromSetting() {
		// Prefers the entity type id, or the bill form id for lists, and then the form id. The
		// form designer, or an empty id, gets no watermark. formConfig must be set.
		String formPkId = this.formConfig.getEntityTypeId();
		if (this instanceof ListShowParameter) {
			formPkId = ((ListShowParameter) this).getBillFormId();
		}
		if (StringUtils.isEmpty(formPkId)) {
			formPkId = this.formId;
		}
		log.info("getWaterMarkInfoFromSetting formId is " + formPkId);
		if ("ide_formdesigner".equals(formPkId) || StringUtils.isEmpty(formPkId)) {
			return null;
		}
		IWaterMarkProxy wmservice = ServiceFactory.getService(IWaterMarkProxy.class);
		return wmservice.loadFromCache(formPkId);
	}

	private boolean isBOSDesigner() {
		return "ide_formdesigner".equals(this.getFormId()) || "ide_printdesigner".equals(this.getFormId());
	}

	private static Object getCaptionStrFromOpenParam(Map<String, Object> openParameter) {
		// Accepts a string, or a map keyed by language. For {"zh_CN":"A","en_US":"B"}, an English
		// session gets "B". A language with no entry gets the zh_CN value "A". Any other type
		// yields null.
		if (openParameter.get("caption") == null) {
			return null;
		}
		if (openParameter.get("caption") instanceof String) {
			return openParameter.get("caption").toString();
		} else if (openParameter.get("caption") instanceof Map) {
			Map captionMap = ((Map) openParameter.get("caption"));
			Object str = captionMap.get(Lang.get().toString());
			return captionMap.get(Lang.get().toString()) == null ? captionMap.get(Lang.zh_CN.toString()) : str;
		}
		return null;
	}

	private static void setShareFlag(Map<String, Object> openParameter, String formId, FormShowParameter showParameter) {
		if (openParameter.get("flag") != null) {
			String flag = String.valueOf(openParameter.get("flag"));
			if (StringUtils.isNotBlank(flag)) {
				// The cache key is the form id followed by the flag, so form "a" with flag "b"
				// reads "ab". Only a found share info changes anything: the map gains pkId and
				// Status, the status becomes VIEW, license checking is skipped and the share id is
				// kept.
				String shareFlag = (String) CacheData.getAttribute("flag", formId + flag);
				if (StringUtils.isNotBlank(shareFlag)) {
					ShareInfo shareInfo = ShareUrlService.getShareInfo(shareFlag);
					if (shareInfo != null) {
						openParameter.put(CONSTANT_FORMID, formId);
						openParameter.put("pkId", shareInfo.getPkId());
						openParameter.put("Status", "2");
						showParameter.status = OperationStatus.VIEW;
						// 取消许可验证
						showParameter.getCustomParams().put("isIgnoreLicense", true);
						showParameter.setShareId(shareFlag);
					}
				}
			}
		}
	}

	/**
	 * Using the constant declared below is legal because it is a static compile-time constant:
	 * 180000 ms.
	 */
	private int invokeTimeout = DEF_INVOKE_TIMEOUT;
	private static final int DEF_INVOKE_TIMEOUT = 180 * 1000;

	public int getInvokeTimeout() {
		// Only while the timeout still equals the 180000 ms default, the console and home page
		// forms get 300000 ms. Setting exactly 180000 explicitly is promoted in the same way.
		if (invokeTimeout == DEF_INVOKE_TIMEOUT
				&& ("pc_main_console".equals(getFormId()) || "home_page".equals(getFormId()))) {
			return 5 * 60 * 1000;
		}
		return invokeTimeout;
	}

	public void setInvokeTimeout(int timeout) {
		// Any value other than the default overrides the console and home page promotion.
		invokeTimeout = timeout;
	}
}
