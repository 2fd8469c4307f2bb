/*
 * Gives a plugin access to its form through the one view field that setView fills, and makes
 * IFormPlugin a class a plugin can extend by overriding only a few methods. getModel, getPageCache
 * and both add…Listeners methods read that field, so they work only after setView; called before
 * it, they throw NullPointerException. registerListener is the event IFormPlugin marks for adding
 * listeners. The plugin name feeds the trace spans that FormViewPluginProxy opens around each
 * event call.
 */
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
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

/**
 * The base of form plugins: holds the view, gives its model and page cache, registers the plugin
 * as click listener of controls, and answers every form event by doing nothing, so a plugin
 * overrides only the events it needs (FormViewPluginProxy.isNotOverride tells them apart).
 */
public class AbstractFormPlugin implements IFormPlugin, ClickListener, ItemClickListener {
	/**
	 * Null until setView; every accessor below dereferences it without a check.
	 */
	private IFormView view;
	/**
	 * Null unless setPluginName was called, and then getPluginName falls back on the class name.
	 */
	private String pluginName;

	@Override
	public void setView(IFormView view) {
		this.view = view;
	}

	public IFormView getView() {
		return view;
	}

	public IDataModel getModel() {
		// Asks the view on each call rather than keeping the model, so it follows whatever view
		// setView last bound.
		return view.getModel();
	}

	public IPageCache getPageCache() {
		return view.getPageCache();
	}

	/**
	 * Registers this plugin as click listener of the controls with the keys; keys without a
	 * control are passed over.
	 */
	public void addClickListeners(String... keys) {
		for (String key : keys) {
			// getControl gives null for a key the form lacks, and that key is skipped without
			// error; with no keys the loop does nothing.
			Control control = view.getControl(key);
			if (control != null) {
				control.addClickListener(this);
			}
		}
	}

	/**
	 * Registers this plugin as item click listener of the controls (toolbars, menus) with the
	 * keys; keys without a control are passed over.
	 */
	public void addItemClickListeners(String... keys) {
		for (String key : keys) {
			Control control = view.getControl(key);
			if (control != null) {
				control.addItemClickListener(this);
			}
		}
	}

	/**
	 * The name set with setPluginName, or else the class name.
	 */
	@Override
	public String getPluginName() {
		// Only null falls back: a plugin of class com.example.MyPlugin with no name set reports
		// "com.example.MyPlugin", which FormViewPluginProxy joins with the event name for its
		// span.
		return pluginName == null ? getClass().getName() : pluginName;
	}

	@Override
	public void setPluginName(String name) {
		this.pluginName = name;
	}

	/**
	 * Every event method from here on has an empty body, so a plugin that inherits one has
	 * AbstractFormPlugin as the method's declaring class and FormViewPluginProxy.isNotOverride
	 * gives false; once the plugin declares its own, it gives true.
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
	}

	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
	}

	@Override
	public void setWaterMarkInfo(LoadWaterMarkInfoEventArgs e) {
	}

	@Override
	public void initialize() {
	}

	/**
	 * Nothing in this class calls addClickListeners or addItemClickListeners, so a subclass that
	 * wants clicks calls them itself, for example from its override of this event.
	 */
	@Override
	public void registerListener(EventObject e) {
	}

	@Override
	public void onCreateDynamicUIMetas(OnCreateDynamicUIMetasArgs e) {
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
	}

	@Override
	public void createNewData(BizDataEventArgs e) {
	}

	@Override
	public void afterCreateNewData(EventObject e) {
	}

	@Override
	public void afterCopyData(EventObject e) {
	}

	@Override
	public void beforeBindData(EventObject e) {
	}

	@Override
	public void afterBindData(EventObject e) {
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
	}

	@Override
	public void beforeAddRow(BeforeAddRowEventArgs e) {
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
	}

	@Override
	public void beforeDeleteEntry(BeforeDeleteEntryEventArgs e) {
	}

	@Override
	public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
	}

	@Override
	public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
	}

	@Override
	public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
	}

	@Override
	public void beforeClick(BeforeClickEvent e) {
	}

	@Override
	public void click(EventObject e) {
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent e) {
	}

	@Override
	public void itemClick(ItemClickEvent e) {
	}

	@Override
	public void contextMenuClick(ContextMenuClickEvent e) {
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
	}

	@Override
	public void messageBoxClosed(MessageBoxClosedEvent e) {
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
	}

	@Override
	public void clientCallBack(ClientCallBackEvent e) {
	}

	@Override
	public void customEvent(CustomEventArgs e) {
	}

	@Override
	public void TimerElapsed(TimerElapsedArgs e) {
	}

	@Override
	public void flexBeforeClosed(FlexBeforeClosedEvent e) {
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
	}

	@Override
	public void pageRelease(EventObject e) {
	}

	/**
	 * Spelled as IFormPlugin spells it, and as the span name that FormViewPluginProxy.fireDestory
	 * uses.
	 */
	@Override
	public void destory() {
	}
}
