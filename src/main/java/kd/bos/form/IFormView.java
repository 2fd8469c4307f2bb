package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/**
 * The server side of an open form: its show parameter, model, controls and services, and the
 * actions it sends to the client (messages, confirms, notifications, visibility, child forms).
 */
public interface IFormView {
	/** The status the form is open in. */
	OperationStatus getStatus();

	/** Changes the form's status, here and on the client. */
	void setStatus(OperationStatus value);

	/** The service registered for the class (client proxy, page cache, model, plugin proxy, ...), or null. */
	<T> T getService(Class<?> clazz);

	/**
	 * Registers the object that getService then returns for this class.
	 */
	void addService(Class<?> clazz, Object service);

	/** Marks controls as custom controls, which the view builds from its plugins rather than its metadata. */
	void addCustomControls(String... key);

	/**
	 * The id of this view's page; getView and getViewNoPlugin take such ids.
	 */
	String getPageId();

	FormShowParameter getFormShowParameter();

	/** The id of the form's entity type. */
	String getEntityId();

	IDataModel getModel();

	/** A new data model over the given flex entity type, replacing the given model (may be null). */
	IDataModel createFlexModel(IDataModel model, MainEntityType flexType);

	/**
	 * Keeps only strings, so other values must be turned into text first.
	 */
	IPageCache getPageCache();

	/** The control with the key (matched without case), or null. */
	Control getControl(String key);

	/** The root control of the form. */
	Control getRootControl();

	/** Sends the data of every control to the client again. */
	void updateView();

	/** Sends the data of the control with the key to the client again. */
	void updateView(String key);

	/** The open view of the page, with its plugins, or null. */
	IFormView getView(String pageId);

	/** The open view of the page without creating its plugins, or null. */
	IFormView getViewNoPlugin(String pageId);

	/** The view of the parent page, or null. */
	IFormView getParentView();

	/** Opens the form the parameter describes as a child of this view. */
	void showForm(FormShowParameter parameter);

	/** Makes this view the active page on the client. */
	void activate();

	/** Runs the form operation with the key and returns its result. */
	OperationResult invokeOperation(String operationKey);

	/** The actions recorded for the client since the last call; the record is emptied. */
	List<Object> getActionResult();

	/** Sends the actions of another view to the client through this one. */
	void sendFormAction(IFormView view);

	Object getReturnData();

	void setReturnData(Object value);

	void setClientReturnData(Object retValue);

	/** Keeps the data to hand to the parent when this form closes. */
	void returnDataToParent(Object value);

	void executeClientCommand(String cmdName, Object... parameter);

	/** Calls a client method; when it answers, the listener is called back. */
	void executeClientMethodCallback(String method, Map<String, Object> args, ClientCallbackListener listener);

	void showMessage(String msg);

	/**
	 * detail is shown apart from msg; type picks the box kind from MessageTypes.
	 */
	void showMessage(String msg, String detail, MessageTypes type);

	/**
	 * callBack is called when the user closes the box.
	 */
	void showMessage(String msg, MessageTypes type, ConfirmCallBackListener callBack);

	void showMessage(String msg, String iconfont, MessageTypes type, ConfirmCallBackListener callBack);

	/**
	 * Each %% placeholder of tempMsg takes a link of msglinks; a click hands that link's value to
	 * callBack.
	 */
	void showMessage(String tempMsg, List<MessageBoxLink> msglinks, MessageTypes type, ConfirmCallBackListener callBack);

	void showErrMessage(String msg, String title);

	void showOperationResult(OperationResult operationResult);

	void showOperationResult(OperationResult operationResult, String operateName);

	/**
	 * activeIndex picks the picture of urls shown first, 0 for the first one.
	 */
	void showPictureView(String[] urls, int activeIndex);

	void openUrl(String url);

	void download(String url);

	/**
	 * The one value applies to every key given.
	 */
	void setVisible(Boolean value, String... ctlKeys);

	void setEnable(Boolean value, String... ctlKeys);

	/** Enables or disables entry fields on one row. */
	void setEnable(Boolean value, int rowIndex, String... ctlKeys);

	void showFieldTip(FieldTip tip);

	void showFieldTips(List<FieldTip> tips);

	/**
	 * With no callback, no listener receives the user's answer.
	 */
	void showConfirm(String msg, MessageBoxOptions options);

	void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener callBack);

	void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener callBack);

	void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
			ConfirmCallBackListener callBack);

	/**
	 * btnNameMaps keys are MessageBoxResult codes mapped to button captions, for example 6 to the
	 * caption of the Yes button.
	 */
	void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
			ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps);

	void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
			ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps, String customValue);

	void showConfirm(String title, String msg, MessageBoxOptions options);

	/**
	 * title is shown above msg; the other arguments work as in the overload without a title.
	 */
	void showConfirm(String title, String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
			ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps, String customValue);

	void showConfirm(String tempMsg, List<MessageBoxLink> msglinks, MessageBoxOptions options, ConfirmTypes confirmTypes,
			ConfirmCallBackListener callBack);

	void showConfirm(String tempMsg, List<MessageBoxLink> msglinks, MessageBoxOptions options, ConfirmTypes confirmTypes,
			ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps);

	/** A confirm shown over the whole page rather than over this form. */
	void showTopConfirm(String title, String msg, MessageBoxOptions options);

	void showTopConfirm(String title, String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
			ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps, String customValue);

	void updateUIMetadatas(Map<String, Object> ctls);

	void updateControlMetadata(String key, Map<String, Object> ctl);

	void showSuccessNotification(String msg);

	void showSuccessNotification(String msg, Integer duration);

	/**
	 * msglinks fill the %% placeholders of msg, as in showMessage.
	 */
	void showSuccessNotification(String msg, List<MessageBoxLink> msglinks, ConfirmCallBackListener callBack);

	void showSuccessNotification(String msg, Integer duration, List<MessageBoxLink> msglinks, ConfirmCallBackListener callBack);

	void showErrorNotification(String msg);

	void showErrorNotification(String msg, List<MessageBoxLink> msglinks, ConfirmCallBackListener callBack);

	void showTipNotification(String msg);

	void showTipNotification(String msg, Integer duration);

	void showTipNotification(String msg, List<MessageBoxLink> msglinks, ConfirmCallBackListener callBack);

	void showTipNotification(String msg, Integer duration, List<MessageBoxLink> msglinks, ConfirmCallBackListener callBack);

	void showRobotMessage(String msg);

	void showRobotMessage(String msg, int duration);

	void closeRobotMessage();

	void previewAttachment(Map<String, Object> fileInfo);

	/** Asks the client to call back the named callback (after the duration in ms). */
	void addClientCallBack(String callBackName);

	void addClientCallBack(String callBackName, Integer duration);

	void showLoading(LocaleString msg);

	void showLoading(LocaleString msg, int closeDuration);

	void showLoading(LocaleString msg, int closeDuration, boolean async);

	void showProgressLoading(LocaleString msg, int progress);

	void hideLoading();

	void hideLoading(boolean async);

	void setFormTitle(LocaleString title);
}
