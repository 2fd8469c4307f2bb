package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FlexBeforeClosedEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.LoadWaterMarkInfoEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnCreateDynamicUIMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.TimerElapsedArgs;

/**
 * A form plugin: code attached to a form that hears the form's events, from opening (preOpenForm,
 * initialize, createNewData, binding) through the model's changes, operations and callbacks to
 * closing (beforeClosed, pageRelease, destory).
 */
public interface IFormPlugin {
	/** Binds the plugin to the view it serves, before any event. */
	void setView(IFormView view);

	/** The name the plugin is known by (its class name, or a script's name). */
	String getPluginName();

	/**
	 * Sets the name getPluginName answers; AbstractFormPlugin falls back to its class name while
	 * this is null.
	 */
	void setPluginName(String name);

	/** Before the form is opened; the plugin may cancel the opening. */
	void preOpenForm(PreOpenFormEventArgs e);

	/** Lets the plugin add custom control metadata to the client config. */
	void loadCustomControlMetas(LoadCustomControlMetasArgs e);

	/** Lets the plugin set the watermark of the form. */
	void setWaterMarkInfo(LoadWaterMarkInfoEventArgs e);

	/** After the view is built. */
	void initialize();

	/** Where the plugin registers itself as listener of controls. */
	void registerListener(EventObject e);

	/**
	 * Lets the plugin add the metadata of dynamically created controls.
	 */
	void onCreateDynamicUIMetas(OnCreateDynamicUIMetasArgs e);

	/** Lets the plugin supply the control of a key. */
	void onGetControl(OnGetControlArgs e);

	/** Lets the plugin supply the new data of the form. */
	void createNewData(BizDataEventArgs e);

	/**
	 * After the new data of the form was created.
	 */
	void afterCreateNewData(EventObject e);

	/**
	 * After the form's data was copied.
	 */
	void afterCopyData(EventObject e);

	/**
	 * Before the data is bound to the controls; afterBindData follows once it is bound.
	 */
	void beforeBindData(EventObject e);

	void afterBindData(EventObject e);

	/**
	 * After a field's value changed in the model.
	 */
	void propertyChanged(PropertyChangedArgs e);

	/**
	 * Before an entry row is added; afterAddRow follows once it is added.
	 */
	void beforeAddRow(BeforeAddRowEventArgs e);

	void afterAddRow(AfterAddRowEventArgs e);

	/**
	 * Before an entry row is deleted; afterDeleteRow follows once it is deleted.
	 */
	void beforeDeleteRow(BeforeDeleteRowEventArgs e);

	void afterDeleteRow(AfterDeleteRowEventArgs e);

	void beforeDeleteEntry(BeforeDeleteEntryEventArgs e);

	void afterDeleteEntry(AfterDeleteEntryEventArgs e);

	void afterMoveEntryDown(AfterMoveEntryEventArgs e);

	/**
	 * Before a field's value is posted back from the client.
	 */
	void beforeFieldPostBack(BeforeFieldPostBackEvent e);

	/**
	 * Before and on a click of a control this plugin listens to (see
	 * AbstractFormPlugin.addClickListeners).
	 */
	void beforeClick(BeforeClickEvent e);

	void click(EventObject e);

	/**
	 * Before and on a click of an item of a toolbar or menu this plugin listens to.
	 */
	void beforeItemClick(BeforeItemClickEvent e);

	void itemClick(ItemClickEvent e);

	void contextMenuClick(ContextMenuClickEvent e);

	/**
	 * Before an operation of the form runs; afterDoOperation follows once it has run.
	 */
	void beforeDoOperation(BeforeDoOperationEventArgs e);

	void afterDoOperation(AfterDoOperationEventArgs e);

	/** A message box without callback closed. */
	void messageBoxClosed(MessageBoxClosedEvent e);

	/** The user answered a confirm or message box shown with a callback. */
	void confirmCallBack(MessageBoxClosedEvent e);

	/** A child form opened with a close callback closed. */
	void closedCallBack(ClosedCallBackEvent e);

	/** The client called back a callback the view scheduled. */
	void clientCallBack(ClientCallBackEvent e);

	/** A custom control sent an event. */
	void customEvent(CustomEventArgs e);

	/** The form's timer elapsed (the name follows the platform's). */
	void TimerElapsed(TimerElapsedArgs e);

	/** Before a flex panel closes; the plugin may keep it open. */
	void flexBeforeClosed(FlexBeforeClosedEvent e);

	/** Before the form closes; the plugin may keep it open. */
	void beforeClosed(BeforeClosedEvent e);

	/** The page is released on the server. */
	void pageRelease(EventObject e);

	/** The plugin is dropped (the name follows the platform's). */
	void destory();
}
