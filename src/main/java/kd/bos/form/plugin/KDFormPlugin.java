/*
 * Adapts a wrapped IFormPlugin of type T to the AbstractFormPlugin base. Nearly every form,
 * data-model and control event override hands its argument straight to plugin, so the wrapped
 * object decides what each event does. The listener-registration helpers and the view, model and
 * page-cache getters go to the base class instead. The plugin name is kept locally in className
 * rather than taken from the wrapped plugin. Each forwarding call needs plugin to be set first,
 * either by the one-argument constructor or by a subclass through the protected field.
 */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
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
import kd.bos.form.IPageCache;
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
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnCreateDynamicUIMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.TimerElapsedArgs;
import kd.bos.script.annotations.KSInsertMethod;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

@KSObject(name = "FormPlugin")
public class KDFormPlugin<T extends IFormPlugin> extends AbstractFormPlugin{
    /**
     * Target of every forwarded event; the overrides call it directly, so it has to be non-null
     * before the form raises its first event.
     */
    protected T plugin;
    /**
     * Set only through setPluginName and unrelated to the wrapped plugin's own name.
     */
    private String className;

    /**
     * Leaves plugin unset; since the field is protected, a subclass can assign it before any event
     * arrives.
     */
    public KDFormPlugin() {

    }

    public KDFormPlugin(T plugin)
    {
        this.plugin = plugin;
    }

    @KSInsertMethod
    @Override
    public void initialize() {
        // The base initialization runs before the wrapped plugin's, so whatever the base sets up
        // is done when plugin.initialize runs.
        super.initialize();
        plugin.initialize();
    }

    @KSInsertMethod
    @Override
    public void registerListener(EventObject e) {
        // Unlike initialize, registration goes to the wrapped plugin alone; the base
        // registerListener is not called.
        plugin.registerListener(e);
    }

    @Override
    @KSMethod
    @KSInsertMethod
    public void addItemClickListeners(String... key) {
        // Registers through the base class on this adapter, not on the wrapped plugin; callbacks
        // that arrive here as click or itemClick are then forwarded to plugin by the overrides
        // below.
        super.addItemClickListeners(key);
    }

    @Override
    @KSMethod
    @KSInsertMethod
    public void addClickListeners(String... key) {
        super.addClickListeners(key);
    }

    @Override
    @KSMethod
    @KSInsertMethod
    public IFormView getView() {
        // This getter and the model and page-cache getters below are answered from the base class,
        // not from the wrapped plugin.
        return super.getView();
    }

    @Override
    @KSMethod
    @KSInsertMethod
    public IDataModel getModel() {
        return super.getModel();
    }

    @Override
    @KSMethod
    @KSInsertMethod
    public IPageCache getPageCache() {
        return super.getPageCache();
    }

    @KSInsertMethod
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // From here on each event override is a one-line pass-through: the same argument object
        // goes to plugin, so any flag or result the wrapped plugin sets on it is what the caller
        // of this adapter sees.
        plugin.afterAddRow(e);
    }

    @KSInsertMethod
    @Override
    public void afterCreateNewData(EventObject e) {
        plugin.afterCreateNewData(e);
    }

    @KSInsertMethod
    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        plugin.afterDeleteEntry(e);
    }

    @KSInsertMethod
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        plugin.afterDeleteRow(e);
    }

    @KSInsertMethod
    @Override
    public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
        plugin.afterMoveEntryDown(e);
    }

    @KSInsertMethod
    @Override
    public void beforeAddRow(BeforeAddRowEventArgs e) {
        plugin.beforeAddRow(e);
    }

    @KSInsertMethod
    @Override
    public void beforeDeleteEntry(BeforeDeleteEntryEventArgs e) {
        plugin.beforeDeleteEntry(e);
    }

    @KSInsertMethod
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        plugin.beforeDeleteRow(e);
    }

    @KSInsertMethod
    @Override
    public void createNewData(BizDataEventArgs e) {
        plugin.createNewData(e);
    }

    @KSInsertMethod
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        plugin.propertyChanged(e);
    }

    @KSInsertMethod
    @Override
    public void click(EventObject evt) {
        plugin.click(evt);
    }

    @KSInsertMethod
    @Override
    public void afterBindData(EventObject e) {
        plugin.afterBindData(e);
    }

    @KSInsertMethod
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        plugin.afterDoOperation(e);
    }

    @KSInsertMethod
    @Override
    public void beforeBindData(EventObject e) {
        plugin.beforeBindData(e);
    }

    @KSInsertMethod
    @Override
    public void beforeClick(BeforeClickEvent e) {
        plugin.beforeClick(e);
    }

    @KSInsertMethod
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        plugin.beforeClosed(e);
    }

    @KSInsertMethod
    @Override
    public void itemClick(ItemClickEvent e) {
        plugin.itemClick(e);
    }

    @KSInsertMethod
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        plugin.loadCustomControlMetas(e);
    }

    @KSInsertMethod
    @Override
    public void messageBoxClosed(MessageBoxClosedEvent e) {
        plugin.messageBoxClosed(e);
    }

    @KSInsertMethod
    @Override
    public void onCreateDynamicUIMetas(OnCreateDynamicUIMetasArgs e) {
        plugin.onCreateDynamicUIMetas(e);
    }

    @KSInsertMethod
    @Override
    public void onGetControl(OnGetControlArgs e) {
        plugin.onGetControl(e);
    }

    @KSInsertMethod
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        plugin.preOpenForm(e);
    }

    @KSInsertMethod
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        plugin.confirmCallBack(e);
    }

    @KSInsertMethod
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        plugin.closedCallBack(e);
    }

    @KSInsertMethod
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        plugin.beforeDoOperation(e);
    }

    @KSInsertMethod
    @Override
    public void contextMenuClick(ContextMenuClickEvent e) {
        plugin.contextMenuClick(e);
    }

    @KSInsertMethod
    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        plugin.beforeItemClick(e);
    }

    @KSInsertMethod
    @Override
    public void customEvent(CustomEventArgs e) {
        plugin.customEvent(e);
    }

    @KSInsertMethod
    @Override
    public void TimerElapsed(TimerElapsedArgs e) {
        plugin.TimerElapsed(e);
    }

    @KSInsertMethod
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        plugin.beforeFieldPostBack(e);
    }

    @KSInsertMethod
    @Override
    public void pageRelease(EventObject e) {
        plugin.pageRelease(e);
    }

    @KSInsertMethod
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        plugin.clientCallBack(e);
    }

    @Override
    public void destory() {
        // Teardown goes to the wrapped plugin alone; the base destory is not called.
        plugin.destory();
    }

    @Override
    @KSMethod
    @KSInsertMethod
    public String getPluginName() {
        // Returns the locally stored name, which is null until setPluginName runs; the wrapped
        // plugin is not asked.
        return className;
    }

    @Override
    public void setPluginName(String className) {
        this.className = className;
    }

    @KSInsertMethod
    @KSMethod
    @Override
    public void afterCopyData(EventObject e) {
        // Annotated with KSMethod as well as KSInsertMethod, like the getters above and unlike the
        // other forwarding overrides.
        plugin.afterCopyData(e);
    }
}
