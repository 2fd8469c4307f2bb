/*
 * Keeps a form's plugins in one list and passes each form event to all of them in registration
 * order through fire, which wraps every single call in a trace span. Each fireX method only names
 * the event and binds its argument into a lambda, so every plugin gets the same event object and
 * sees what earlier plugins changed on it. An exception from a plugin leaves fire at once; its
 * span is still closed, but the plugins after it do not get the event. The list must not change
 * while an event is fired, since fire iterates it directly.
 */
package kd.bos.form.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FlexBeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnCreateDynamicUIMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.TimerElapsedArgs;

/**
 * Holds the plugins of a view, in the order they were registered, and fires the form's events to
 * each of them, each call in a trace span named after the plugin and the event.
 */
public class FormViewPluginProxy {
	private static final String SPAN_TYPE_PLUGIN = "plugin";

	/**
	 * Kept in registration order; the same plugin added twice stays twice and then gets each event
	 * twice.
	 */
	protected List<IFormPlugin> plugIns = new ArrayList<>();

	public List<IFormPlugin> getPlugIns() {
		// Returns the field itself, so adding to or removing from it changes which plugins get
		// later events.
		return plugIns;
	}

	public void registerPlugin(IFormPlugin plugin) {
		// No null check; a null plugin fails only later, in fire, when getPluginName is called on
		// it.
		plugIns.add(plugin);
	}

	/**
	 * True when the plugin class has its own public method of the name and parameter types, that
	 * is, it does not just inherit the do-nothing default of AbstractFormPlugin or of an
	 * interface; false also when the class has no such method.
	 */
	protected boolean isNotOverride(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
		try {
			// getMethod finds only public methods, inherited ones included, so a method of that
			// name that is only protected or private counts as absent and gives false.
			Method method = clazz.getMethod(methodName, parameterTypes);
			Class<?> declaring = method.getDeclaringClass();
			// A plugin that extends AbstractFormPlugin and overrides propertyChanged has itself as
			// declaring class and gets true; without the override it gets false; an unoverridden
			// default such as IMobFormPlugin.uploadFile is declared by the interface and gives
			// false.
			return declaring != AbstractFormPlugin.class && !declaring.isInterface();
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	private void fire(String eventName, Consumer<IFormPlugin> event) {
		for (IFormPlugin plugin : plugIns) {
			// For plugin com.example.MyPlugin and event propertyChanged, the span is typed
			// "plugin" and named "com.example.MyPlugin.propertyChanged"; try-with-resources closes
			// it even when the call throws.
			try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN, plugin.getPluginName() + "." + eventName)) {
				event.accept(plugin);
			}
		}
	}

	public void fireInitialize() {
		// The string only names the span and does not choose the method; the method reference does
		// that.
		fire("initialize", IFormPlugin::initialize);
	}

	public void fireRegisterListener(EventObject e) {
		fire("registerListener", p -> p.registerListener(e));
	}

	public void fireOnCreateDynamicUIMetas(OnCreateDynamicUIMetasArgs e) {
		fire("onCreateDynamicUIMetas", p -> p.onCreateDynamicUIMetas(e));
	}

	public void fireOnGetControl(OnGetControlArgs e) {
		fire("onGetControl", p -> p.onGetControl(e));
	}

	public void fireCreateNewData(BizDataEventArgs e) {
		fire("createNewData", p -> p.createNewData(e));
	}

	public void fireAfterCreateNewData(EventObject e) {
		fire("afterCreateNewData", p -> p.afterCreateNewData(e));
	}

	public void fireAfterCopyData(EventObject e) {
		fire("afterCopyData", p -> p.afterCopyData(e));
	}

	public void fireBeforeBindData(EventObject e) {
		fire("beforeBindData", p -> p.beforeBindData(e));
	}

	public void fireAfterBindData(EventObject e) {
		fire("afterBindData", p -> p.afterBindData(e));
	}

	public void firePropertyChanged(PropertyChangedArgs e) {
		fire("propertyChanged", p -> p.propertyChanged(e));
	}

	public void fireBeforeAddRow(BeforeAddRowEventArgs e) {
		fire("beforeAddRow", p -> p.beforeAddRow(e));
	}

	public void fireAfterAddRow(AfterAddRowEventArgs e) {
		fire("afterAddRow", p -> p.afterAddRow(e));
	}

	public void fireBeforeDeleteRow(BeforeDeleteRowEventArgs e) {
		fire("beforeDeleteRow", p -> p.beforeDeleteRow(e));
	}

	public void fireAfterDeleteRow(AfterDeleteRowEventArgs e) {
		fire("afterDeleteRow", p -> p.afterDeleteRow(e));
	}

	public void fireBeforeDeleteEntry(BeforeDeleteEntryEventArgs e) {
		fire("beforeDeleteEntry", p -> p.beforeDeleteEntry(e));
	}

	public void fireAfterDeleteEntry(AfterDeleteEntryEventArgs e) {
		fire("afterDeleteEntry", p -> p.afterDeleteEntry(e));
	}

	public void fireAfterMoveEntryDown(AfterMoveEntryEventArgs e) {
		fire("afterMoveEntryDown", p -> p.afterMoveEntryDown(e));
	}

	public void fireBeforeFieldPostBack(BeforeFieldPostBackEvent e) {
		fire("beforeFieldPostBack", p -> p.beforeFieldPostBack(e));
	}

	public void fireContextMenuClick(ContextMenuClickEvent e) {
		fire("contextMenuClick", p -> p.contextMenuClick(e));
	}

	public void fireBeforeDoOperation(BeforeDoOperationEventArgs e) {
		// fire does not look at the event between plugins, so each plugin is called even after an
		// earlier one set something on it.
		fire("beforeDoOperation", p -> p.beforeDoOperation(e));
	}

	public void fireAfterDoOperation(AfterDoOperationEventArgs e) {
		fire("afterDoOperation", p -> p.afterDoOperation(e));
	}

	public void fireMessageBoxClosed(MessageBoxClosedEvent e) {
		fire("messageBoxClosed", p -> p.messageBoxClosed(e));
	}

	public void fireConfirmCallBack(MessageBoxClosedEvent e) {
		fire("confirmCallBack", p -> p.confirmCallBack(e));
	}

	public void fireClosedCallBack(ClosedCallBackEvent e) {
		fire("closedCallBack", p -> p.closedCallBack(e));
	}

	public void fireClientCallBack(ClientCallBackEvent e) {
		fire("clientCallBack", p -> p.clientCallBack(e));
	}

	public void fireCustomEvent(CustomEventArgs e) {
		fire("customEvent", p -> p.customEvent(e));
	}

	public void fireTimerElapsed(TimerElapsedArgs e) {
		// The span name keeps the capital T of the method, so traces show "TimerElapsed" unlike
		// the other events.
		fire("TimerElapsed", p -> p.TimerElapsed(e));
	}

	public void fireFlexBeforeClosed(FlexBeforeClosedEvent e) {
		fire("flexBeforeClosed", p -> p.flexBeforeClosed(e));
	}

	public void fireBeforeClosed(BeforeClosedEvent e) {
		fire("beforeClosed", p -> p.beforeClosed(e));
	}

	public void firePageRelease(EventObject e) {
		fire("pageRelease", p -> p.pageRelease(e));
	}

	public void fireDestory() {
		fire("destory", IFormPlugin::destory);
	}
}
