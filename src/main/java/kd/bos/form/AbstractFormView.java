/*
 * Base form view that turns server-side view requests into client actions. Most methods build a
 * small parameter map and queue it on the IClientViewProxy service with addAction under an action
 * name. Services such as the data model, client proxy, page cache and plugin proxy are looked up
 * in a class-keyed map filled by addService, so each must be registered before any method that
 * uses it. Message boxes, confirms and link notifications serialize their callback listener to
 * JSON in the page cache under a prefix plus the callback id, and send that id to the client.
 * Operation results go to a notification, a message box or a modal result form, chosen by count,
 * message length and show type. Loading indicators are either pushed at once through a message
 * sender or wrapped in a sendDynamicFormAction aimed at the root page.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.EntryType;
import kd.bos.entity.LoadingType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidataErrorCode;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataPropEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.CollectionUtils;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

@KSObject
public abstract class AbstractFormView implements IFormView {
	/**
	 * Keyed by the exact Class object, and getService looks up with the same object, so a service
	 * registered under its implementation class is not found by its interface.
	 */
	protected Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();
	/**
	 * Holds status, page id, parent and root page ids and the open style; getStatus, setStatus,
	 * getPageId and getParentView dereference it, so it must be set before they are called.
	 */
	protected FormShowParameter formShowParameter;
	/**
	 * Case-insensitive keys, so "Name" and "name" address the same control; getEntityFormNameMap
	 * iterates its values to pair field display names with entity names.
	 */
	protected Map<String, Control> cacheControls = new CaseInsensitiveMap<String, Control>();
	/**
	 * Holds lowercased keys only, so keys differing just in case are stored once.
	 */
	protected Set<String> customControls = new HashSet<String>();
	protected Map<String, Object> parameter;
	private static final String MESSAGE_TYPE = "messageType";
	/**
	 * Page-cache keys for confirm listeners are this prefix plus the callback id, for example
	 * "ConfirmCallBackListener." followed by the id that is also sent to the client as "id".
	 */
	private static final String CONFIRMCALLBACKLISTENER = "ConfirmCallBackListener.";
	private static final String BOS_FORM_METADATA = "bos-form-metadata";
	private static final String CONTENT = "content";
	private static final String DURATION = "duration";
	private static final String ARGS = "args";
	/**
	 * Kept on the server only; setClientReturnData sends a value to the client instead and does
	 * not touch this field.
	 */
	protected Object returnData;
	/**
	 * Cache for getParentView, filled on first successful lookup.
	 */
	protected IFormView parentView;
	/**
	 * Holds the value passed to returnDataToParent.
	 */
	protected Object returnToParentData;
	/**
	 * Callback ids are this prefix, a dot and a short generated uuid, so they do not collide with
	 * the confirm-listener keys in the same page cache.
	 */
	protected static final String ClientMethodCallbackCachePrefix = "ClientMethodCallback";

	/**
	 * 获取表单视图的当前状态
	 */
	public final OperationStatus getStatus() {
		// Status lives in the show parameter rather than in the view, so replacing
		// formShowParameter also replaces the status.
		return this.getFormShowParameter().getStatus();
	}
	@Override
	public void setStatus(OperationStatus value) {
		// The server-side copy is updated first and then the client is told through setFormStatus
		// with the enum's value, keeping both sides in step.
		this.getFormShowParameter().setStatus(value);
		this.getClientProxy().addAction("setFormStatus", value.getValue());
	}
	@KSMethod
	@Override
	public <T> T getService(Class<?> clazz) {

		// Unchecked cast to the caller's T: returns null when nothing is registered, and a
		// mismatched T only fails with ClassCastException at the call site.
		return (T) services.get(clazz);
	}
	@Override
	public void addService(Class<?> clazz, Object service) {
		// A second registration for the same class replaces the first.
		services.put(clazz, service);
	}

	@KSMethod
	@Override
	public void addCustomControls(String... key) {
		// Each key is lowercased before storing; a null element throws NullPointerException from
		// toLowerCase.
		for (String k : key) {
			customControls.add(k.toLowerCase());
		}
	}
	/**
	 * 获取表单的标识。
	 */
	@KSMethod
	@Override
	public String getPageId() {
		return this.getFormShowParameter().getPageId();
	}

	/**
	 * 获取显示的显示的相关参数
	 */
	@KSMethod
	@Override
	public FormShowParameter getFormShowParameter() {
		return formShowParameter;
	}

	/**
	 * Returns null when no plugin proxy has been registered.
	 */
	protected FormViewPluginProxy getPluginProxy() {

		return this.getService(FormViewPluginProxy.class);
	}

	/**
	 * 
	 * 发送表单Action到客户端
	 */
	@KSMethod
	@Override
	public void sendFormAction(IFormView view) {
		// Takes the actions queued by another view and forwards them through this view's proxy,
		// tagged with that view's page id.
		List<Object> acts = view.getActionResult();
		sendFormAction(view.getPageId(), acts);

	}

	protected void sendFormAction(String pageId, List<Object> acts) {
		// An empty action list queues nothing; the list must not be null.
		if (!acts.isEmpty()) {
			// Wrapped as {"pageId": id, "actions": list} so the client can apply the batch to the
			// named page.
			Map<String, Object> arg = new HashMap<String, Object>(3);
			arg.put("pageId", pageId);
			arg.put("actions", acts);
			this.getClientProxy().addAction("sendDynamicFormAction", arg);
		}
	}

	/**
	 * 获取表单处理结果对应的返回值
	 */
	@KSMethod
	@Override
	public Object getReturnData() {
		return returnData;
	}

	/**
	 * 设置表单返回的数据
	 * 
	 * @param value
	 *            返回值
	 */
	@KSMethod
	@Override
	public void setReturnData(Object value) {
		returnData = value;
	}
	@Override
	public void setClientReturnData(Object retValue) {
		// Unlike setReturnData, this queues the value to the client and leaves returnData
		// unchanged.
		getClientProxy().addAction("setReturnData", retValue);
	}
	/**
	 * 数据模型
	 */
	@KSMethod
	@Override
	public IDataModel getModel() {

		return this.getService(IDataModel.class);

	}

	/**
	 * FormShowParameter中的ParentPageId属性对应的表单
	 */
	@KSMethod
	@Override
	public IFormView getParentView() {
		// Resolved once by parent page id and cached; if getView returns null the lookup is
		// repeated on the next call.
		if (parentView == null) {
			parentView = this.getView(formShowParameter.getParentPageId());
		}
		return parentView;
	}

	/**
	 * 将数据返回给父表单
	 * 
	 * @param value
	 */
	@KSMethod
	@Override
	public void returnDataToParent(Object value) {
		returnToParentData = value;
	}

	/**
	 * 执行客户端内置命令
	 * 
	 * @param cmdName
	 *            命令名称
	 */

	@KSMethod
	@Override
	public void executeClientCommand(String cmdName, Object... parameter) {
		// The varargs array is sent under "args"; calling with no parameters sends an empty array.
		Map<String, Object> jo = new HashMap<String, Object>();
		jo.put("cmdName", cmdName);
		jo.put(ARGS, parameter);
		this.getClientProxy().addAction("executeClientCommand", jo);
	}

	/**
	 * 客户端方法执行后的回调
	 */
	@Override
	public void executeClientMethodCallback(String method, Map<String, Object> args, ClientCallbackListener listener) {
		// Example id: "ClientMethodCallback." plus the short uuid; the listener JSON is stored
		// under that key so the client's later reply can be matched to it.
		String callbackId = ClientMethodCallbackCachePrefix + "." + Uuid8.generateShortUuid();
		getPageCache().put(callbackId, SerializationUtils.toJsonString(listener));
		// The caller's map is changed in place by adding "id", so it must be mutable and not null.
		args.put("id", callbackId);
		getClientProxy().addAction(method, args);
	}
	/**
	 * 弹出消息
	 * 
	 * @param msg
	 */
	@KSMethod
	@Override
	public void showMessage(String msg) {
		// Delegates with an empty detail and the Default type.
		showMessage(msg, "", MessageTypes.Default);
	}

	/**
	 * 弹出消息
	 * 
	 * @param msg
	 * @param detail
	 * @param type
	 */
	@KSMethod
	@Override
	public void showMessage(String msg, String detail, MessageTypes type) {
		Map<String, Object> jo = new HashMap<String, Object>();

		// 特殊处理有开关的报错信息
		if (msg != null && msg.contains("\"msgcode\":") && msg.contains("\"msg\":")) {
			Map<String, String> postMap = (Map<String, String>) SerializationUtils.fromJsonString(msg, Map.class);
			String msgcode = postMap.get("msgcode");
			msg = postMap.get("msg");
			String tenantId = RequestContext.get().getTenantId();
			String tipsOn = SystemPropertyUtils.getProptyByTenant("bos.hottips.on", tenantId);
			if ("TRUE".equalsIgnoreCase(tipsOn)) {
				jo.put("msgcode", msgcode);
				String href = postMap.get("href");
				jo.put("href", href);
			}
		}
		// A null message or detail becomes an empty string; convertToFormName returns its input,
		// so the text is sent as given.
		jo.put("msg", msg == null ? "" : convertToFormName(msg));
		jo.put("detail", detail == null ? "" : convertToFormName(detail));
		// A null type falls back to MessageTypes.Default.
		jo.put(MESSAGE_TYPE, type == null ? MessageTypes.Default : type.getValue());
		this.getClientProxy().addAction("showMessage", jo);
	}

	/**
	 * 弹出带有回调消息框
	 * 
	 * @param msg
	 * @param type
	 * @param callBack
	 */
	@KSMethod
	public void showMessage(String msg, String type, ConfirmCallBackListener callBack) {
		// Converts the type name with MessageTypes.valueOf before delegating to the enum overload.
		showMessage(msg, MessageTypes.valueOf(type), callBack);
	}

	/**
	 * 弹出带有回调消息框
	 * 
	 * @param msg
	 * @param type
	 * @param callBack
	 */
	@Override
	public void showMessage(String msg, MessageTypes type, ConfirmCallBackListener callBack) {
		Map<String, Object> jo = new HashMap<String, Object>();
		// With a callback, its id goes to the client and the serialized listener goes to the page
		// cache, so the reply can find it; without one, no id is sent. This overload sends no
		// detail.
		if (callBack != null) {
			jo.put("id", callBack.getCallBackId());
			IPageCache cache = getService(IPageCache.class);
			cache.put(CONFIRMCALLBACKLISTENER + callBack.getCallBackId(), SerializationUtils.toJsonString(callBack));
		}
		// 特殊处理有开关的报错信息
		if (msg != null && msg.contains("\"msgcode\":") && msg.contains("\"msg\":")) {
			Map<String, String> postMap = (Map<String, String>) SerializationUtils.fromJsonString(msg, Map.class);
			String msgcode = postMap.get("msgcode");
			msg = postMap.get("msg");
			String tenantId = RequestContext.get().getTenantId();
			String tipsOn = SystemPropertyUtils.getProptyByTenant("bos.hottips.on", tenantId);
			if ("TRUE".equalsIgnoreCase(tipsOn)) {
				jo.put("msgcode", msgcode);
				String href = postMap.get("href");
				jo.put("href", href);
			}
		}
		jo.put("msg", msg == null ? "" : convertToFormName(msg));
		jo.put(MESSAGE_TYPE, type == null ? MessageTypes.Default : type.getValue());
		this.getClientProxy().addAction("showMessage", jo);
	}

	/**
	 * 弹出带有回调消息框
	 * 
	 * @param msg
	 * @param iconfont
	 * @param type
	 * @param callBack
	 */
	@Override
	public void showMessage(String msg, String iconfont, MessageTypes type, ConfirmCallBackListener callBack) {
		Map<String, Object> jo = new HashMap<String, Object>();
		if (callBack != null) {
			jo.put("id", callBack.getCallBackId());
			IPageCache cache = getService(IPageCache.class);
			cache.put(CONFIRMCALLBACKLISTENER + callBack.getCallBackId(), SerializationUtils.toJsonString(callBack));
		}
		// The icon is added only for a non-blank iconfont; otherwise the client uses its default.
		if (StringUtils.isNotBlank(iconfont)) {
			jo.put("icon", iconfont);
		}
		// 特殊处理有开关的报错信息
		if (msg != null && msg.contains("\"msgcode\":") && msg.contains("\"msg\":")) {
			Map<String, String> postMap = (Map<String, String>) SerializationUtils.fromJsonString(msg, Map.class);
			String msgcode = postMap.get("msgcode");
			msg = postMap.get("msg");
			String tenantId = RequestContext.get().getTenantId();
			String tipsOn = SystemPropertyUtils.getProptyByTenant("bos.hottips.on", tenantId);
			if ("TRUE".equalsIgnoreCase(tipsOn)) {
				jo.put("msgcode", msgcode);
				String href = postMap.get("href");
				jo.put("href", href);
			}
		}
		jo.put("msg", msg == null ? "" : convertToFormName(msg));
		jo.put(MESSAGE_TYPE, type == null ? MessageTypes.Default : type.getValue());
		this.getClientProxy().addAction("showMessage", jo);
	}

	/**
	 * @param tempMsg 消息模板，可含有%%占位符
	 * @param msglinks 占位符对应的链接
	 * @param type
	 * @param callBack
	 */
	@Override
	public void showMessage(String tempMsg, List<MessageBoxLink> msglinks, MessageTypes type, ConfirmCallBackListener callBack) {
		// The template may contain %% placeholders; msgObj carries the template under "temp" and
		// the links under "args", and it is sent as the "msg" value in place of plain text.
		Map<String, Object> jo = new HashMap<String, Object>();
		Map<String, Object> msgObj = new HashMap<String, Object>();

		// 特殊处理有开关的报错信息
		if (tempMsg != null && tempMsg.contains("\"msgcode\":") && tempMsg.contains("\"msg\":")) {
			Map<String, String> postMap = (Map<String, String>) SerializationUtils.fromJsonString(tempMsg, Map.class);
			String msgcode = postMap.get("msgcode");
			tempMsg = postMap.get("msg");
			String tenantId = RequestContext.get().getTenantId();
			String tipsOn = SystemPropertyUtils.getProptyByTenant("bos.hottips.on", tenantId);
			if ("TRUE".equalsIgnoreCase(tipsOn)) {
				jo.put("msgcode", msgcode);
				String href = postMap.get("href");
				jo.put("href", href);
			}
		}

		// A null template becomes an empty string; the links are sent as given, null included.
		msgObj.put("temp", tempMsg == null ? "" : convertToFormName(tempMsg));
		msgObj.put(ARGS, msglinks);

		if (callBack != null) {
			jo.put("id", callBack.getCallBackId());
			IPageCache cache = getService(IPageCache.class);
			cache.put(CONFIRMCALLBACKLISTENER + callBack.getCallBackId(), SerializationUtils.toJsonString(callBack));
		}
		jo.put("msg", msgObj);
		jo.put(MESSAGE_TYPE, type == null ? MessageTypes.Default : type.getValue());
		this.getClientProxy().addAction("showMessage", jo);
	}

	/**
	 * 获取客户端视图代理
	 */
	@KSMethod
	public IClientViewProxy getClientProxy() {
		return this.getService(IClientViewProxy.class);
	}

	/**
	 * 获取页面缓存
	 */
	@Override
	public IPageCache getPageCache() {
		return this.getService(IPageCache.class);
	}
	/**
	 * 显示错误详细信息
	 * 
	 * @param msg
	 * @param title
	 */
	@KSMethod
	@Override
	public void showErrMessage(String msg, String title) {
		// Always an OK-only box; title and message are sent without null defaults.
		Map<String, Object> jo = new HashMap<String, Object>();
		// 错误消息框默认固定为确定消息框
		MessageBoxOptions options = MessageBoxOptions.OK;
		jo.put("errorTitle", title);
		jo.put("errorInfo", convertToFormName(msg));
		jo.put("option", options.getValue());
		this.getClientProxy().addAction("showErrMsg", jo);
	}

	/**
	 * 
	 * 显示操作结果
	 */
	@KSMethod
	@Override
	public void showOperationResult(OperationResult operationResult) {
		// Delegates with an empty operation name.
		this.showOperationResult(operationResult, "");
	}

	@Override
	public void showPictureView(String[] urls, int activeIndex) {
		Map<String, Object> jo = new HashMap<String, Object>();
		jo.put("urls", urls);
		jo.put("activeIndex", activeIndex);
		this.getClientProxy().addAction("showPictureView", jo);
	}

	/**
	 * 
	 * 显示操作结果 operateName操作名称
	 */
	@KSMethod
	@Override
	public void showOperationResult(OperationResult operationResult, String operateName) {
		// Routing by count: errors plus success ids above 1 opens the result form. Example: 1
		// error and 1 success id gives 2, so the modal form is used; 0 errors and 1 success id
		// gives 1, so a notification is shown.
		List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
		List<Object> successPkIds = operationResult.getSuccessPkIds();

		int size = errorInfos.size() + successPkIds.size();
		if (size > 1) {
			// 提示弹窗
			this.showOperationResultMulti(operationResult, operateName);
		} else {
			if (!errorInfos.isEmpty()) {
				// The first error is cast to OperateErrorInfo, so the info list must hold that
				// type or a ClassCastException is thrown.
				OperateErrorInfo errorInfo = (OperateErrorInfo) errorInfos.get(0);
				// 简单操作处理下
				String errorCode = errorInfo.getErrorCode();
				String msg = errorInfo.getMessage() == null ? "" : errorInfo.getMessage();
				boolean isAttTimeout = ValidataErrorCode.AttTimeout.getCode().equals(errorInfo.getErrorCode());
				// An attachment-timeout code is shown as an OK confirm.
				if (isAttTimeout) {
					this.showConfirm(errorInfo.getMessage(), MessageBoxOptions.OK);
				} else if (msg.length() > 40 && getFormShowParameter().getOpenStyle().getShowType() == ShowType.Modal
						&& !"datamutex".equals(errorCode)) {
					// datamutex错误即使字符串长度超过40，也不用消息框展示
					this.showMessage(ResManager.loadKDString("操作失败", "AbstractFormView_0", BOS_FORM_METADATA, new Object[0]),
							errorInfo.getMessage(), MessageTypes.Default);
				} else {
					// Warning and Error levels become a 3000 ms tip notification; any other level
					// becomes an error notification with the default 3500 ms.
					if ((errorInfo.getLevel() == ErrorLevel.Warning) || (errorInfo.getLevel() == ErrorLevel.Error)) {
						this.showTipNotification(errorInfo.getMessage(), 3000);
					} else {
						this.showErrorNotification(errorInfo.getMessage());
					}
				}
			} else {
				// With no error entries but a failed result, the same 40-character and Modal rule
				// applies, without the datamutex exception.
				if (!operationResult.isSuccess()) { // 结果不成功，但没有错误信息
					String msg = operationResult.getMessage() == null ? "" : operationResult.getMessage();
					if (msg.length() > 40 && getFormShowParameter().getOpenStyle().getShowType() == ShowType.Modal) {
						this.showMessage(ResManager.loadKDString("操作失败", "AbstractFormView_0", BOS_FORM_METADATA, new Object[0]),
								operationResult.getMessage(), MessageTypes.Default);
					} else {
						this.showErrorNotification(operationResult.getMessage());
					}
				} else {
					// A success shows the result's own message for 3000 ms; with zero errors and
					// zero success ids but isSuccess true, this branch is also taken.
					this.showSuccessNotification(operationResult.getMessage(), 3000);
				}
			}
		}

	}

	protected void showOperationResultMulti(OperationResult operationResult, String operateName) {
		// Error and result messages are first rewritten in place by errorInfoConvertToFormName.
		errorInfoConvertToFormName(operationResult);
		List<IOperateInfo> errorOrValidateInfos = operationResult.getAllErrorOrValidateInfo();
		// The result is shown in the modal form bos_operationresult without a title; the operation
		// name is passed as a custom parameter.
		FormShowParameter parameters = new FormShowParameter();
		parameters.getOpenStyle().setShowType(ShowType.Modal);
		parameters.setFormId("bos_operationresult");
		parameters.setShowTitle(false);
		parameters.setCustomParam("operateName", operateName);
		HashMap<Object, Object> pkNumbers = new HashMap<Object, Object>();
		// pkNumbers stays empty when there are no success ids. Otherwise it holds the result's
		// bill numbers when present, or an id-to-id map from getNumberById.
		if (operationResult.getSuccessPkIds() != null && !operationResult.getSuccessPkIds().isEmpty()) {
			if (!operationResult.getBillNos().isEmpty()) {
				pkNumbers.putAll(operationResult.getBillNos());
			} else {
				pkNumbers = this.getNumberById(operationResult.getSuccessPkIds());
			}
		}
		parameters.setCustomParam("pkNumbers", pkNumbers);
		IPageCache pageCache = this.getService(IPageCache.class);
		// The whole result, complex properties included, is serialized into the page cache under
		// "operationresult"; a later call overwrites the earlier entry.
		DataEntitySerializerOption option = new DataEntitySerializerOption();
		option.setIncludeComplexProperty(true);
		String serialResult = DataEntitySerializer.serializerToString(operationResult, option);
		pageCache.put("operationresult", serialResult);
		List<String> list = new ArrayList<String>();
		int len = errorOrValidateInfos.size();
		// Only the first five messages are passed, and hasMore marks that more exist. Example: 7
		// messages gives 5 in errorMsg and hasMore true; 5 messages gives hasMore false.
		for (int i = 0; i < 5 && i < len; i++) {
			IOperateInfo errorInfo = errorOrValidateInfos.get(i);
			list.add(errorInfo.getMessage());
		}
		parameters.setCustomParam("hasMore", errorOrValidateInfos.size() > 5);
		parameters.setCustomParam("errorMsg", list);

		String message = operationResult.getMessage();
		// The result message is passed only when non-blank and its message type is 1.
		if (StringUtils.isNotBlank(message) && operationResult.getMessageType() == 1) {
			parameters.setCustomParam("message", operationResult.getMessage());
		}
		String title;
		int billCount = operationResult.getBillCount();
		int successCount = operationResult.getSuccessPkIds().size();
		// failCount is the bill count minus success ids. Example: 10 bills with 7 success ids
		// gives failCount 3.
		int failCount = billCount - successCount;
		// Single-bill titles are used only when exactly one bill exists and a bill number map is
		// present; the first value is the bill number.
		if (operationResult.getBillCount() == 1 && !operationResult.getBillNos().isEmpty()) {
			Map<Object, String> billNos = operationResult.getBillNos();
			String billNo = billNos.values().iterator().next();
			// An empty bill number gives the generic "本单…失败" title regardless of failCount.
			if (StringUtils.isEmpty(billNo)) {
				title = String.format(
						ResManager.loadKDString("本单%1$s失败", "AbstractFormView_1", BOS_FORM_METADATA,
								new Object[0]),
						(StringUtils.isBlank(operateName) ? "" : operateName));
			} else if (failCount > 0) {
				title = String.format(
						ResManager.loadKDString("“%1$s”%2$s失败", "AbstractFormView_2", BOS_FORM_METADATA,
								new Object[0]),
						billNo, (StringUtils.isBlank(operateName) ? "" : operateName));
			} else {
				title = String.format(
						ResManager.loadKDString("“%1$s”%2$s成功", "AbstractFormView_3", BOS_FORM_METADATA,
								new Object[0]),
						billNo, (StringUtils.isBlank(operateName) ? "" : operateName));
			}
		} else {
			// Multi-bill title. Example: billCount 10, operation "提交", 7 succeeded gives
			// "共10条单据，提交成功7条，失败3条"; with failCount 0 the failure part is omitted. A blank
			// operation name is replaced by "".
			if (failCount > 0) {
				title = String.format(
						ResManager.loadKDString("共%1$s条单据，%2$s成功%3$s条，失败%4$s条", "AbstractFormView_4",
								BOS_FORM_METADATA, new Object[0]),
						billCount, (StringUtils.isBlank(operateName) ? "" : operateName), successCount, failCount);
			} else {
				title = String.format(
						ResManager.loadKDString("共%1$s条单据，%2$s成功%3$s条", "AbstractFormView_5",
								BOS_FORM_METADATA, new Object[0]),
						billCount, (StringUtils.isBlank(operateName) ? "" : operateName), successCount);
			}
		}
		parameters.setCustomParam("title", title);
		this.showForm(parameters);
	}

	protected HashMap<Object, Object> getNumberById(List<Object> pkIds) {
		// Maps each id to itself, so the result form shows ids where no bill numbers exist;
		// protected and non-final, so a subclass can return real numbers. Duplicate ids collapse
		// to one entry.
		HashMap<Object, Object> map = new HashMap<Object, Object>();
		for (Object key : pkIds) {
			map.put(key, key);
		}
		return map;
	}

	/**
	 * 打开一个外站链接
	 * 
	 * @param url 链接地址
	 */
	@KSMethod
	@Override
	public void openUrl(String url) {

		// The url is queued unchanged for the client to open.
		this.getClientProxy().addAction("openUrl", url);
	}

	@KSMethod
	@Override
	public void download(String url) {

		this.getClientProxy().addAction("download", url);
	}

	@KSMethod
	@Override
	public void setVisible(Boolean value, String... ctlKeys) {
		// Fields whose property parent is an EntryType are entry columns and are set through the
		// field control itself. Every other key, including one for which getControl returns
		// nothing matching FieldEdit, is batched into one setVisible action.
		List<String> list = new ArrayList<>();
		for (String ctlKey : ctlKeys) {
			Control ctl = this.getControl(ctlKey);
			if (ctl instanceof FieldEdit) {
				if (((FieldEdit) ctl).getProperty().getParent() instanceof EntryType) {
					((FieldEdit) ctl).setVisible("", value);
				} else {
					list.add(ctlKey);
				}
			} else {
				list.add(ctlKey);
			}
		}
		// Nothing is queued when every key was handled as an entry field or no keys were given.
		if (!list.isEmpty()) {
			Map<String, Object> visibleMap = new HashMap<>();
			visibleMap.put("policy", "");
			visibleMap.put("visible", value);
			visibleMap.put("keys", list.toArray());
			this.getClientProxy().addAction("setVisible", visibleMap);
		}
	}

	@KSMethod
	@Override
	public void setEnable(Boolean value, String... ctlKeys) {
		// All keys go to the client in one action, with no entry-column handling as in setVisible.
		Map<String, Object> enableMap = new HashMap<>();
		enableMap.put("policy", "");
		enableMap.put("enable", value);
		enableMap.put("keys", ctlKeys);
		this.getClientProxy().addAction("setEnable", enableMap);
	}

	// 设置分录字段指定行的可用性
	@KSMethod
	@Override
	public void setEnable(Boolean value, int rowIndex, String... ctlKeys) {
		// Only entry-column fields are affected for the given row; keys of other controls are
		// skipped without notice.
		for (String ctlKey : ctlKeys) {
			Control ctl = this.getControl(ctlKey);
			if (ctl instanceof FieldEdit && ((FieldEdit) ctl).getProperty().getParent() instanceof EntryType) {
				((FieldEdit) ctl).setEnable("", value, rowIndex);
			}
		}
	}

	@KSMethod
	@Override
	public void showFieldTip(FieldTip tip) {
		// Wraps the single tip in a list so both paths share showFieldTips.
		List<FieldTip> tips = new ArrayList<FieldTip>();
		tips.add(tip);
		this.showFieldTips(tips);
	}

	@KSMethod
	@Override
	public void showFieldTips(List<FieldTip> tips) {
		// A null or empty list queues nothing. The JSON round trip turns each FieldTip into a
		// plain map before it is queued.
		if (tips != null && !tips.isEmpty()) {
			List<Map<String, Object>> tipsList = SerializationUtils.fromJsonStringToList(SerializationUtils.toJsonString(tips), Map.class);
			this.getClientProxy().addAction("showFieldTips", tipsList);
		}
	}

	/**
	 * 弹出确认框
	 * 
	 * @param msg 操作描述
	 * @param options 确认框类型
	 */
	@KSMethod
	public void showConfirm(String msg, String options) {

		// Converts the option name with MessageBoxOptions.valueOf, then delegates.
		this.showConfirm(msg, MessageBoxOptions.valueOf(options));
	}

	/**
	 * 弹出确认框
	 * 
	 * @param msg 操作描述
	 * @param options 确认框类型
	 */
	@Override
	public void showConfirm(String msg, MessageBoxOptions options) {

		// Each overload in this chain fills one more default (callback, confirm type, detail,
		// button names, custom value, title) until the eight-argument version builds the action.
		this.showConfirm(msg, options, null);
	}

	/**
	 * 弹出带回调的确认框
	 * 
	 * @param msg 描述
	 * @param options
	 * @param callBack
	 */
	@KSMethod
	public void showConfirm(String msg, String options, ConfirmCallBackListener callBack) {

		this.showConfirm(msg, MessageBoxOptions.valueOf(options), callBack);
	}

	/**
	 * 弹出带回调的确认框
	 * 
	 * @param msg 描述
	 * @param options
	 * @param callBack
	 */
	@Override
	public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener callBack) {

		this.showConfirm(msg, options, null, callBack);
	}

	/**
	 * 弹出带回调的确认框
	 * @param msg 描述
	 * @param options
	 * @param confirmTypes
	 * @param callBack
	 */
	@Override
	public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener callBack) {
		this.showConfirm(msg, (String) null, options, confirmTypes, callBack);
	}
	/**
	 * 弹出带回调的确认框
	 * 
	 * @param msg 描述
	 * @param options
	 * @param confirmTypes
	 * @param callBack
	 */
	@Override
	public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
			ConfirmCallBackListener callBack) {
		this.showConfirm(msg, detail, options, confirmTypes, callBack, null);
	}
	/**
	 * 弹出带回调的确认框
	 * 
	 * @param msg 描述
	 * @param options
	 * @param confirmTypes
	 * @param callBack
	 */
	@Override
	public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
			ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps) {
		this.showConfirm(msg, detail, options, confirmTypes, callBack, btnNameMaps, "");
	}
	/**
	 * 弹出带回调的确认框
	 *
	 * @param msg 描述
	 * @param options
	 * @param confirmTypes
	 * @param callBack
	 */
	@Override
	public void showConfirm(String msg, String detail, MessageBoxOptions options,ConfirmTypes confirmTypes,
			ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps, String customValue) {

		// An empty title is passed, so no "title" key is sent.
		this.showConfirm("", msg, detail, options, confirmTypes, callBack, btnNameMaps, customValue);
	}

	/**
	 * 弹出带标题的确认框
	 * 
	 * @param title 确认框标题
	 * @param msg 描述
	 * @param options
	 */
	@Override
	public void showConfirm(String title, String msg, MessageBoxOptions options) {
		// Sends no detail, confirm type, callback or button names, and "" as the callback value.
		this.showConfirm(title, msg, (String) null, options, null, null, null, "");
	}
	/**
	 * 弹出带标题和回调的确认框
	 * 
	 * @param title 确认框标题
	 * @param msg 描述
	 * @param options
	 * @param callBack
	 */
	@Override
	public void showConfirm(String title, String msg, String detail, MessageBoxOptions options,
			ConfirmTypes confirmTypes, ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps,
			String customValue) {

		Map<String, Object> jo = new HashMap<String, Object>();
		// The listener is cached before the action is queued, so a client reply has a listener to
		// find.
		if (callBack != null) {
			jo.put("id", callBack.getCallBackId());
			IPageCache cache = getService(IPageCache.class);
			cache.put(CONFIRMCALLBACKLISTENER + callBack.getCallBackId(), SerializationUtils.toJsonString(callBack));
		}
		// A null confirm type becomes Default, and a null option becomes None, unlike
		// showTopConfirm which falls back to Minimize.
		jo.put("confirmType", confirmTypes == null ? ConfirmTypes.Default.getValue() : confirmTypes.getValue());
		jo.put("msg", convertToFormName(msg));
		// "detail" is sent only when non-null; button names only when the map is non-empty; the
		// title only when non-blank. callbackValue is always sent and may be null.
		if (detail != null)
			jo.put("detail", convertToFormName(detail));
		jo.put("button_type", options == null ? MessageBoxOptions.None.getValue() : options.getValue());
		if (btnNameMaps != null && btnNameMaps.size() > 0) {
			jo.put("btn_names", btnNameMaps);
		}
		jo.put("callbackValue", customValue);
		if (StringUtils.isNotBlank(title)) {
			jo.put("title", title);
		}
		this.getClientProxy().addAction("showConfirm", jo);

	}

	/**
	 * @param tempMsg 消息模板，可含有%%占位符
	 * @param msglinks 占位符对应的链接
	 * @param options 确认框按钮类型
	 * @param confirmTypes 确认框类型
	 * @param callBack 回调函数监听<br>
	 */
	@Override
	public void showConfirm(String tempMsg, List<MessageBoxLink> msglinks, MessageBoxOptions options, ConfirmTypes confirmTypes,
			ConfirmCallBackListener callBack) {
		this.showConfirm(tempMsg, msglinks, options, confirmTypes, callBack, null);
	}
	/**
	 * @param tempMsg 消息模板，可含有%%占位符
	 * @param msglinks 占位符对应的链接
	 * @param options 确认框按钮类型
	 * @param confirmTypes 确认框类型
	 * @param callBack 回调函数监听<br>
	 * @param btnNameMaps 按钮名称
	 */
	@Override
	public void showConfirm(String tempMsg, List<MessageBoxLink> msglinks, MessageBoxOptions options, ConfirmTypes confirmTypes,
			ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps) {
		// Template variant: sends the template and links as an object, and never sends a title or
		// callbackValue.
		Map<String, Object> jo = new HashMap<String, Object>();
		Map<String, Object> msgObj = new HashMap<String, Object>();
		msgObj.put("temp", convertToFormName(tempMsg));
		msgObj.put(ARGS, msglinks);
		if (callBack != null) {
			jo.put("id", callBack.getCallBackId());
			IPageCache cache = getService(IPageCache.class);
			cache.put(CONFIRMCALLBACKLISTENER + callBack.getCallBackId(), SerializationUtils.toJsonString(callBack));
		}
		jo.put("confirmType", confirmTypes == null ? ConfirmTypes.Default.getValue() : confirmTypes.getValue());
		jo.put("msg", msgObj);
		jo.put("button_type", options == null ? MessageBoxOptions.None.getValue() : options.getValue());
		if (btnNameMaps != null && btnNameMaps.size() > 0) {
			jo.put("btn_names", btnNameMaps);
		}
		this.getClientProxy().addAction("showConfirm", jo);

	}

	/**
	 * 弹出带标题的确认框(全局)
	 * 
	 * @param title 确认框标题
	 * @param msg 描述
	 * @param options
	 */
	@KSMethod
	@Override
	public void showTopConfirm(String title, String msg, MessageBoxOptions options) {
		// Passes null as the custom value, so callbackValue is null here, while showConfirm's
		// three-argument form sends "".
		this.showTopConfirm(title, msg, null, options, null, null, null, null);
	}
	/**
	 * 弹出带标题和回调的确认框(全局)
	 * 
	 * @param title 确认框标题
	 * @param msg 描述
	 * @param options
	 * @param callBack
	 */
	@KSMethod
	@Override
	public void showTopConfirm(String title, String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
			ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps, String customValue) {

		// Same field rules as showConfirm, but the action is showGlobalConfirm and a null option
		// becomes Minimize.
		Map<String, Object> jo = new HashMap<String, Object>();
		if (callBack != null) {
			jo.put("id", callBack.getCallBackId());
			IPageCache cache = getService(IPageCache.class);
			cache.put(CONFIRMCALLBACKLISTENER + callBack.getCallBackId(), SerializationUtils.toJsonString(callBack));
		}
		jo.put("confirmType", confirmTypes == null ? ConfirmTypes.Default.getValue() : confirmTypes.getValue());
		jo.put("msg", convertToFormName(msg));
		if (detail != null)
			jo.put("detail", convertToFormName(detail));
		jo.put("button_type", options == null ? MessageBoxOptions.Minimize.getValue() : options.getValue());
		if (btnNameMaps != null && btnNameMaps.size() > 0) {
			jo.put("btn_names", btnNameMaps);
		}
		jo.put("callbackValue", customValue);
		if (StringUtils.isNotBlank(title)) {
			jo.put("title", title);
		}
		this.getClientProxy().addAction("showGlobalConfirm", jo);

	}

	@KSMethod
	@Override
	public void updateUIMetadatas(Map<String, Object> ctls) {
		this.getClientProxy().addAction("updateUIMetadatas", ctls);
	}

	@KSMethod
	@Override
	public void updateControlMetadata(String key, Map<String, Object> ctl) {
		// Sent as a two-element list: key first, then the metadata map.
		List<Object> paras = new ArrayList<Object>(2);
		paras.add(key);
		paras.add(ctl);
		this.getClientProxy().addAction("updateControlMetadata", paras);
	}

	/**
	 * Type codes used by the callers: 0 success, 1 error, 2 tip. A null duration becomes 3500 ms.
	 * The JSON envelope text is extracted for every type, but msgcode and href are sent only for
	 * errors with the tenant switch on.
	 */
	@KSMethod
	private void showNotification(String msg, Integer duration, int type) {
		Map<String, Object> param = new HashMap<String, Object>();
		Integer tempDuration = duration;
		if (tempDuration == null) {
			tempDuration = 3500;
		}

		// 特殊处理有开关的报错信息
		if (msg != null && msg.contains("\"msgcode\":") && msg.contains("\"msg\":")) {
			Map<String, String> postMap = (Map<String, String>) SerializationUtils.fromJsonString(msg, Map.class);
			String msgcode = postMap.get("msgcode");
			msg = postMap.get("msg");
			String tenantId = RequestContext.get().getTenantId();
			String tipsOn = SystemPropertyUtils.getProptyByTenant("bos.hottips.on", tenantId);
			if (type == 1 && "TRUE".equalsIgnoreCase(tipsOn)) {
				param.put("msgcode", msgcode);
				String href = postMap.get("href");
				param.put("href", href);
			}
		}
		param.put(CONTENT, msg == null ? "" : convertToFormName(msg));
		param.put("type", type);
		param.put(DURATION, tempDuration);
		this.getClientProxy().addAction("ShowNotificationMsg", param);
	}

	/**
	 * Same as the plain variant; links, hasLink, the id and the cached listener are added only
	 * when a callback and a non-empty link list are both given. Otherwise the notification is sent
	 * without links.
	 */
	@KSMethod
	private void showNotification(String msg, Integer duration, int type, List<MessageBoxLink> msglinks, ConfirmCallBackListener callBack) {
		Map<String, Object> param = new HashMap<String, Object>();
		Integer tempDuration = duration;
		if (tempDuration == null) {
			tempDuration = 3500;
		}

		// 特殊处理有开关的报错信息
		if (msg != null && msg.contains("\"msgcode\":") && msg.contains("\"msg\":")) {
			Map<String, String> postMap = (Map<String, String>) SerializationUtils.fromJsonString(msg, Map.class);
			String msgcode = postMap.get("msgcode");
			msg = postMap.get("msg");
			String tenantId = RequestContext.get().getTenantId();
			String tipsOn = SystemPropertyUtils.getProptyByTenant("bos.hottips.on", tenantId);
			if (type == 1 && "TRUE".equalsIgnoreCase(tipsOn)) {
				param.put("msgcode", msgcode);
				String href = postMap.get("href");
				param.put("href", href);
			}
		}
		param.put(CONTENT, msg == null ? "" : convertToFormName(msg));
		param.put("type", type);
		param.put(DURATION, tempDuration);

		if (callBack != null && msglinks != null && !msglinks.isEmpty()) {
			param.put(ARGS, msglinks);
			param.put("hasLink", true);
			param.put("id", callBack.getCallBackId());
			IPageCache cache = getService(IPageCache.class);
			cache.put(CONFIRMCALLBACKLISTENER + callBack.getCallBackId(), SerializationUtils.toJsonString(callBack));
		}

		this.getClientProxy().addAction("ShowNotificationMsg", param);
	}

	@KSMethod
	@Override
	public void showSuccessNotification(String msg, Integer duration) {
		// The duration is passed as given, so null becomes 3500 ms.
		this.showNotification(msg, duration, 0);
	}
	@KSMethod
	@Override
	public void showSuccessNotification(String msg, Integer duration, List<MessageBoxLink> msglinks, ConfirmCallBackListener callBack) {
		this.showNotification(msg, duration, 0, msglinks, callBack);
	}

	@KSMethod
	@Override
	public void showSuccessNotification(String msg) {
		// Fixed 2000 ms.
		this.showNotification(msg, 2000, 0);
	}

	@KSMethod
	@Override
	public void showSuccessNotification(String msg, List<MessageBoxLink> msglinks, ConfirmCallBackListener callBack) {
		this.showNotification(msg, 2000, 0, msglinks, callBack);
	}
	@KSMethod
	@Override
	public void showErrorNotification(String msg) {
		// A null duration gives the 3500 ms default.
		this.showNotification(msg, null, 1);
	}

	@KSMethod
	@Override
	public void showErrorNotification(String msg, List<MessageBoxLink> msglinks, ConfirmCallBackListener callBack) {
		this.showNotification(msg, null, 1, msglinks, callBack);
	}

	@KSMethod
	@Override
	public void showRobotMessage(String msg) {
		// Duration 0 means no duration key, leaving the client's default.
		this.showRobotMessage(msg, 0);
	}

	@KSMethod
	@Override
	public void showRobotMessage(String msg, int duration) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put(CONTENT, msg);
		// Only a positive duration is sent; the content is not null-defaulted.
		if (duration > 0) {
			param.put(DURATION, duration);
		}
		this.getClientProxy().addAction("showRobotMessage", param);
	}

	@KSMethod
	@Override
	public void closeRobotMessage() {
		// An empty map is sent as the argument, because the client needs no parameters.
		this.getClientProxy().addAction("closeRobotMessage", new HashMap());
	}

	@KSMethod
	@Override
	public void showTipNotification(String msg) {
		// A null duration gives 3500 ms.
		this.showNotification(msg, null, 2);
	}
	@KSMethod
	@Override
	public void showTipNotification(String msg, List<MessageBoxLink> msglinks, ConfirmCallBackListener callBack) {
		this.showNotification(msg, null, 2, msglinks, callBack);
	}
	@KSMethod
	@Override
	public void showTipNotification(String msg, Integer duration) {
		this.showNotification(msg, duration, 2);
	}
	@KSMethod
	@Override
	public void showTipNotification(String msg, Integer duration, List<MessageBoxLink> msglinks, ConfirmCallBackListener callBack) {
		this.showNotification(msg, duration, 2, msglinks, callBack);
	}

	@KSMethod
	@Override
	public void previewAttachment(Map<String, Object> fileInfo) {
		// A null or empty map queues nothing.
		if (fileInfo != null && fileInfo.size() > 0) {
			this.getClientProxy().addAction("previewAttachment", fileInfo);
		}
	}

	@KSMethod
	@Override
	public void addClientCallBack(String callBackName) {
		// Passes 0, which is sent as the duration; a null duration in the other overload is sent
		// as null.
		this.addClientCallBack(callBackName, 0);
	}
	@KSMethod
	@Override
	public void addClientCallBack(String callBackName, Integer duration) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("name", callBackName);
		param.put(DURATION, duration);
		this.getClientProxy().addAction("addClientCallBack", param);
	}
	@KSMethod
	@Override
	public void showLoading(LocaleString msg) {
		// Close duration 0 means no duration key, and the indicator is pushed at once.
		showLoading(msg, 0);
	}

	@KSMethod
	@Override
	public void showProgressLoading(LocaleString msg, int progress) {
		// Example: progress 40 sends type Progress, progress 40 and visible true, pushed at once.
		loading(msg, true, LoadingType.Progress, progress, 0, true);
	}

	@KSMethod
	@Override
	public void showLoading(LocaleString msg, int closeDuration) {
		showLoading(msg, closeDuration, true);
	}

	@KSMethod
	@Override
	public void showLoading(LocaleString msg, int closeDuration, boolean async) {
		loading(msg, true, LoadingType.Default, 0, closeDuration, async);
	}
	@KSMethod
	@Override
	public void hideLoading() {
		hideLoading(true);
	}
	@KSMethod
	@Override
	public void hideLoading(boolean async) {
		// Hiding sends visible false without text.
		loading(null, false, LoadingType.Default, 0, 0, async);
	}

	/**
	 * Builds an action already in wire form, {"a": "setPageLoading", "p": [params]}, carrying this
	 * view's page id but addressed to the root page.
	 */
	private void loading(LocaleString msg, boolean visible, LoadingType type, int progress, int duration, boolean async) {
		Map<String, Object> data = new HashMap<String, Object>();
		List<Map<String, Object>> paraList = new ArrayList<Map<String, Object>>();
		Map<String, Object> paraMap = new HashMap<>();
		if (msg != null) {
			paraMap.put("text", msg.toString());
		}
		if (type == null) {
			paraMap.put("type", LoadingType.Default.getType());
		} else {
			paraMap.put("type", type.getType());
			// progress is sent only for the Progress type; the argument is ignored otherwise.
			if (LoadingType.Progress.getType().equals(type.getType())) {
				paraMap.put("progress", progress);
			}
		}
		// A zero duration is left out; any other value, negative included, is sent.
		if (duration != 0) {
			paraMap.put(DURATION, duration);
		}
		paraMap.put("visible", visible);
		paraMap.put("pageId", this.getPageId());
		paraList.add(paraMap);
		data.put("p", paraList);
		data.put("a", "setPageLoading");
		List<Map<String, Object>> result = new ArrayList<>();
		result.add(data);
		// Async pushes the JSON straight to the root page through the message sender, outside this
		// response. Otherwise it is wrapped in sendDynamicFormAction and queued on this view's
		// proxy, so it reaches the client with the response.
		if (async) {
			MsgSendFactory.getSender().send(this.getFormShowParameter().getRootPageId(), SerializationUtils.toJsonString(result));
		} else {
			List<Object> actions = new ArrayList<Object>(1);
			actions.addAll(result);
			this.sendFormAction(this.getFormShowParameter().getRootPageId(), actions);
		}
	}

	@KSMethod
	@Override
	public void setFormTitle(LocaleString title) {
		// The title is sent as a one-element list of maps; a null title throws at toString.
		Map<String, Object> paraMap = new HashMap<>();
		List<Map<String, Object>> paraList = new ArrayList<Map<String, Object>>();
		paraMap.put("formTitle", title.toString());
		paraList.add(paraMap);
		this.getClientProxy().addAction("setFormTitle", paraList);
	}
	/**
	 * 
	 * 将校验错误信息和结果消息逐条经过convertToFormName处理
	 * 
	 * @param result
	 */

	private void errorInfoConvertToFormName(OperationResult result) {
		// Runs only when validate errors exist; each error message is reassigned in place, and
		// then the result message too. Without validate errors nothing changes.
		if (result != null && result.getValidateResult() != null && result.getValidateResult().getValidateErrors() != null) {
			for (ValidateResult validateResult : result.getValidateResult().getValidateErrors()) {
				List<OperateErrorInfo> errorInfos = validateResult.getAllErrorInfo();
				if (CollectionUtils.isNotEmpty(errorInfos)) {
					for (OperateErrorInfo info : errorInfos) {
						info.setMessage(convertToFormName(info.getMessage()));
					}
				}
			}
			result.setMessage(convertToFormName(result.getMessage()));
		}
	}

	/**
	 * 
	 * 目前直接返回原消息，不做替换
	 * 
	 * @param msg
	 * @return 原消息
	 */
	private String convertToFormName(String msg) {
		// Returns its input unchanged, null included, so every caller's text reaches the client
		// verbatim.
		return msg;
	}

	/**
	 * Each entity name found in msg is replaced by a placeholder numbered by the current size of
	 * placeholderMap, and the placeholder is recorded with its form name. Example: "Customer
	 * locked" with {Customer→Client} and an empty placeholderMap gives "__0%% locked" and
	 * {"__0%%"→"Client"}.
	 */
	private String getLockMsg(String msg, Map<String, String> placeholderMap, Map<String, String> entityFormNameMap) {
		// 先将实体名称替换为占位符，并记录占位符对应的表单名称
		if (!kd.bos.orm.util.CollectionUtils.isEmpty(entityFormNameMap)) {
			for (Map.Entry<String, String> entry : entityFormNameMap.entrySet()) {
				if (msg.indexOf(entry.getKey()) > -1) {
					String placeholder = getPlaceholder(placeholderMap.size(), true);
					// 默认占位符已出现在消息中时改用备用格式
					if (msg.indexOf(placeholder) > -1) {
						placeholder = getPlaceholder(placeholderMap.size(), false);
					}
					// replaceAll treats the entity name as a regular-expression pattern.
					msg = msg.replaceAll(entry.getKey(), placeholder);
					placeholderMap.put(placeholder, entry.getValue());
				}
			}
		}
		return msg;

	}

	private Map<String, String> getEntityFormNameMap() {
		// Orders keys longest first, then alphabetically, so a longer name like "Sales Order" is
		// replaced before "Order", which it contains. Null or empty keys compare as "". Keys that
		// compare equal overwrite one another.
		Map<String, String> entityFormNameMap = new TreeMap<>(new Comparator<String>() {
			@Override
			public int compare(String str1, String str2) {
				if (StringUtils.isEmpty(str1))
					str1 = "";
				if (StringUtils.isEmpty(str2))
					str2 = "";
				if (str1.length() > str2.length()) {
					return -1;
				} else if (str1.length() < str2.length()) {
					return 1;
				}
				return str1.compareTo(str2);
			}
		});
		boolean existDiff = false;
		Set<String> entityFormKeySet = new HashSet<>(10);
		for (Map.Entry<String, Control> entry : cacheControls.entrySet()) {
			Control control = entry.getValue();
			// Only field controls whose field key resolves to a model property and whose display
			// name is non-empty are paired.
			if (control instanceof FieldEdit) {
				IDataEntityProperty property = getModel().getProperty(((FieldEdit) control).getFieldKey());
				if (property == null) {
					continue;
				}
				String formName = ((FieldEdit) control).getDisplayName() == null ? "" : ((FieldEdit) control).getDisplayName().toString();
				if (StringUtils.isEmpty(formName)) {
					continue;
				}
				String entityName = property.getDisplayName() == null ? "" : property.getDisplayName().toString();
				// Basedata fields use the form display name as the entity name, so they never
				// count as a difference.
				if (control instanceof BasedataPropEdit) {// 基础资料字段直接使用表单展示名
					entityName = formName;
				}
				if (StringUtils.isEmpty(entityName)) {
					continue;
				}
				// existDiff records whether any form name differs from its entity name.
				if (!formName.equals(entityName)) {
					existDiff = true;
				}
				entityFormNameMap.put(entityName, formName);
				entityFormKeySet.add(property.getName());
			}
		}

		// When a difference exists, every other entity field's display name is added mapped to
		// itself, so getLockMsg also replaces those names with placeholders that restore the same
		// text.
		if (existDiff && !kd.bos.orm.util.CollectionUtils.isEmpty(entityFormKeySet)) {
			Map<String, IDataEntityProperty> allEntityFields = getModel().getDataEntityType().getAllFields();
			for (Map.Entry<String, IDataEntityProperty> entry : allEntityFields.entrySet()) {
				if (!entityFormKeySet.contains(entry.getKey())) {
					String entityName = entry.getValue().getDisplayName() == null ? "" : entry.getValue().getDisplayName().toString();
					if (StringUtils.isEmpty(entityName)) {
						continue;
					}
					entityFormNameMap.put(entityName, entityName);
				}
			}
		}

		// Returns null when every paired name matches, not an empty map.
		return existDiff ? entityFormNameMap : null;
	}

	private String getPlaceholder(int num, boolean isDefault) {
		// Example: num 2 gives "__2%%", or "!!2@@" when the alternate form is requested.
		String placeholder = "__" + num + "%%";
		if (!isDefault) {
			placeholder = "!!" + num + "@@";
		}
		return placeholder;
	}
}
