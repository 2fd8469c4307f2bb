package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bill.BillShowParameter;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDataModelListener;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.rule.RuleContainer;
import kd.bos.form.AbstractFormView;
import kd.bos.form.BindingContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.flex.IFlexEdit;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.service.TimeService;
import kd.bos.service.UserService;

/**
 * The view of a form on the server: built from the form's show parameter, its root control from
 * the form metadata and its model over the form's entity type. It holds its client proxy, page
 * cache, plugin proxy and model as services, and the actions for the client until they are taken.
 * Open views are known by page id, so that a form finds the forms it opened and its parent.
 */
public class FormView extends AbstractFormView {
	private static final String CONFIRM_CALLBACK = "ConfirmCallBackListener.";
	/**
	 * Open views by page id, shared by the whole process. A view is put here near the end of
	 * initialize and taken out only by close.
	 */
	private static final Map<String, IFormView> views = new ConcurrentHashMap<>();

	private FormRoot root;
	private final Map<String, Control> flexControls = new HashMap<>();
	/** What the model changed since the controls were last bound: values, and entries whose rows changed. */
	private final List<PropertyChangedArgs> changes = new ArrayList<>();
	/**
	 * Insertion-ordered. An entry listed here has its whole grid bound again in getActionResult,
	 * and value changes of its cells are skipped.
	 */
	private final Set<String> changedEntries = new LinkedHashSet<>();

	/**
	 * Makes the view of the show parameter: services, plugins, model and controls; then the
	 * plugins' initialize and registerListener.
	 */
	public void initialize(FormShowParameter parameter) {
		formShowParameter = parameter;
		// Must come before getEntityId below, which reads the form config.
		parameter.initFormConfig();
		// A PageCache sees the values of every other PageCache with the same page id.
		IPageCache pageCache = new PageCache(getPageId());
		addService(IPageCache.class, pageCache);
		addService(IClientViewProxy.class, new ClientViewProxy(this));
		addService(ITimeService.class, new TimeService());
		addService(IUserService.class, new UserService());
		// The form's rules carry only their preconditions here, no actions: raising them runs nothing.
		addService(RuleContainer.class, new RuleContainer<FormRuleExecuteContext>(
				FormMetadataCache.getAllEntityRules(parameter.getFormId()), (context, rule, row) -> { }));
		// createPluginProxy is overridable, so a mobile view gets a proxy that also fires mobile
		// events.
		FormViewPluginProxy proxy = createPluginProxy();
		addService(FormViewPluginProxy.class, proxy);
		for (IFormPlugin plugin : parameter.createPlugin()) {
			// Each plugin has its view before it is registered, so it can reach the view from the
			// first event.
			plugin.setView(this);
			proxy.registerPlugin(plugin);
		}
		String entityId = getEntityId();
		// A form with no entity, or the entity "empty", has no model. The methods below treat a
		// null model as a form with no data.
		if (StringUtils.isNotBlank(entityId) && !"empty".equalsIgnoreCase(entityId)) {
			FormDataModel model = new FormDataModel(EntityMetadataCache.getDataEntityType(entityId), pageCache);
			model.addDataModelListener(new PluginModelListener(proxy));
			model.addDataModelChangeListener(proxy::firePropertyChanged);
			model.addDataModelChangeListener(this::entryAmountChanged);
			// Each value change is kept until updateView or getActionResult binds it and clears
			// the list.
			model.addDataModelChangeListener(changes::add);
			addService(IDataModel.class, model);
		}
		createControls();
		// Listed before the plugins' initialize, so getView finds this page from within it.
		views.put(getPageId(), this);
		proxy.fireInitialize();
		proxy.fireRegisterListener(new EventObject(this));
	}

	/**
	 * Starts a call from the client: its controls are made afresh from the form's metadata, as a
	 * new request makes them, and the plugins register their listeners on them again. What lasts
	 * between calls is in the page cache, the model and the view's services.
	 */
	public void beginRequest() {
		createControls();
		// The controls are new objects, so listeners held on the old ones are gone and the plugins
		// register again.
		getPluginProxy().fireRegisterListener(new EventObject(this));
	}

	private void createControls() {
		// cacheControls also holds controls the plugins gave through onGetControl. Clearing it
		// means each request asks the plugins again.
		cacheControls.clear();
		flexControls.clear();
		root = FormMetadataCache.getRootControl(formShowParameter.getFormId());
		addControls(root);
	}

	/**
	 * The plugin proxy of the view; mobile views take one that also fires mobile events.
	 */
	protected FormViewPluginProxy createPluginProxy() {
		return new FormViewPluginProxy();
	}

	private void addControls(Container container) {
		for (Control control : container.getItems()) {
			control.setView(this);
			cacheControls.put(control.getKey(), control);
			if (control instanceof Container) {
				addControls((Container) control);
			}
		}
	}

	/**
	 * Takes the stored record of a bill opened with a primary key, else creates the form's new
	 * data, then binds every control to it between the plugins' beforeBindData and afterBindData;
	 * the fields of an entry are bound by their grid, row by row.
	 */
	public void loadData() {
		IDataModel model = getModel();
		Object pkId = formShowParameter instanceof BillShowParameter ? ((BillShowParameter) formShowParameter).getPkId()
				: null;
		if (model != null && pkId != null) {
			MainEntityType type = model.getDataEntityType();
			QFilter byPk = new QFilter(type.getPrimaryKey().getName(), "=", pkId);
			// Each stored record found becomes the model's data. When none is found, the check
			// below creates new data if the model is still uninitialized.
			for (DynamicObject stored : BusinessDataReader.loadFromCache(type.getName(), new QFilter[] { byPk }).values()) {
				model.createNewData(stored);
			}
		}
		if (model != null && !model.isInitialized()) {
			model.createNewData();
			// The defaults are set after createNewData so that they override its values. Their
			// changes are dropped by updateView, which binds everything anyway.
			setNewBillDefaults(model);
		}
		getPluginProxy().fireBeforeBindData(new EventObject(this));
		// updateView clears changes and changedEntries, so what loading changed is not bound a
		// second time in getActionResult.
		updateView();
		getPluginProxy().fireAfterBindData(new EventObject(this));
	}

	/**
	 * A new bill takes the bill type and the main organization ("mainOrgId") its opener passed.
	 */
	private void setNewBillDefaults(IDataModel model) {
		if (!(formShowParameter instanceof BillShowParameter) || !(model.getDataEntityType() instanceof BillEntityType)) {
			return;
		}
		BillEntityType type = (BillEntityType) model.getDataEntityType();
		String billTypeId = ((BillShowParameter) formShowParameter).getBillTypeId();
		Object orgId = formShowParameter.getCustomParam("mainOrgId");
		// Each default is set only when the bill type has that field and the opener passed a
		// value.
		if (type.getBillType() != null && billTypeId != null) {
			model.setValue(type.getBillType(), billTypeId);
		}
		if (type.getMainOrg() != null && orgId != null) {
			model.setValue(type.getMainOrg(), orgId);
		}
	}

	@Override
	public String getEntityId() {
		return formShowParameter.getFormConfig().getEntityTypeId();
	}

	/**
	 * The model of a flex type: the one given when it is of that type, else a new one over the
	 * page's cache.
	 */
	@Override
	public IDataModel createFlexModel(IDataModel model, MainEntityType flexType) {
		// The types are compared by identity, not by name.
		if (model != null && model.getDataEntityType() == flexType) {
			return model;
		}
		return new FlexDataModel(flexType, getPageCache(), getModel());
	}

	/**
	 * The control of the key; one the metadata lacks may come from the plugins' onGetControl.
	 */
	@Override
	public Control getControl(String key) {
		Control control = cacheControls.get(key);
		// For "$$ff__f1", flexKeyEnd is 4, the flex field key is "ff" and the flex field is "f1".
		// The first "__" splits the key, and flexKeyEnd > 2 rules out an empty flex field key.
		int flexKeyEnd = key.indexOf("__");
		if (control == null && key.startsWith("$$") && flexKeyEnd > 2) {
			// a control of a flex panel, "$$<flex field key>__<flex field>", comes from its flex field
			// once, and is kept apart from the form's own controls, which the view binds
			control = flexControls.get(key);
			// The flex field is looked up through getControl, so it may itself come from the
			// plugins.
			Control flexEdit = control == null ? getControl(key.substring(2, flexKeyEnd)) : null;
			if (flexEdit instanceof IFlexEdit) {
				control = ((IFlexEdit) flexEdit).getFlexControl(key.substring(flexKeyEnd + 2));
				if (control != null) {
					flexControls.put(key, control);
				}
			}
		}
		// The plugins are asked only when neither the metadata nor a flex field had the control.
		// What they give is kept until the next createControls.
		if (control == null) {
			OnGetControlArgs e = new OnGetControlArgs(this, key, null);
			getPluginProxy().fireOnGetControl(e);
			control = e.getControl();
			if (control != null) {
				control.setView(this);
				cacheControls.put(key, control);
			}
		}
		return control;
	}

	@Override
	public Control getRootControl() {
		return root;
	}

	/**
	 * Binds every control to the data again; the fields of an entry are bound row by row by their grid.
	 */
	@Override
	public void updateView() {
		// A full bind shows every pending change, so none is kept for getActionResult.
		changes.clear();
		changedEntries.clear();
		BindingContext ctx = bindingContext();
		for (Control control : cacheControls.values()) {
			// Entry fields are skipped here, because their grid binds them row by row.
			if (!(control instanceof FieldEdit) || StringUtils.isBlank(((FieldEdit) control).getEntryKey())) {
				control.bindData(ctx);
			}
		}
	}

	/**
	 * Binds the control of the key to the data again.
	 */
	@Override
	public void updateView(String key) {
		Control control = getControl(key);
		if (control != null) {
			control.bindData(bindingContext());
		}
	}

	/**
	 * The whole data of the model, or no data when the form has no entity.
	 */
	private BindingContext bindingContext() {
		IDataModel model = getModel();
		// Row index -1 means no row, as it does for header fields below.
		return model == null ? new BindingContext(null, null, -1) : new BindingContext(model.getDataEntity());
	}

	@Override
	public IFormView getView(String pageId) {
		// ConcurrentHashMap.get throws on a null key, so a null page id gives null instead.
		return pageId == null ? null : views.get(pageId);
	}

	@Override
	public IFormView getViewNoPlugin(String pageId) {
		return getView(pageId);
	}

	/**
	 * Opens the form of the parameter as a child of this one and tells the client to show it,
	 * with the actions of the new form.
	 */
	@Override
	public void showForm(FormShowParameter parameter) {
		// The form reopened in this page in another layout starts with new data.
		if (parameter == formShowParameter && getModel() != null) {
			getModel().release();
		}
		// Set before the child is initialized, so the child has its parent from its first event.
		parameter.setParentPageId(getPageId());
		parameter.setParentFormId(formShowParameter.getFormId());
		FormView view = (FormView) parameter.createView();
		view.initialize(parameter);
		view.loadData();
		// The showForm action goes out through this view's client proxy, followed by the new
		// view's actions.
		getClientProxy().addAction("showForm", parameter.createClientConfig(new HashMap<>()));
		sendFormAction(view);
	}

	@Override
	public void activate() {
		getClientProxy().addAction("activate", getPageId());
	}

	/**
	 * Runs the form operation of the key between the plugins' beforeDoOperation (which may cancel
	 * it) and afterDoOperation.
	 */
	@Override
	public OperationResult invokeOperation(String operationKey) {
		OperationResult result = new OperationResult();
		BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(
				FormMetadataCache.getFormOperation(getEntityId(), operationKey));
		getPluginProxy().fireBeforeDoOperation(before);
		// Success only tells whether beforeDoOperation was cancelled. afterDoOperation fires
		// either way.
		result.setSuccess(!before.isCancel());
		getPluginProxy().fireAfterDoOperation(new AfterDoOperationEventArgs(this, operationKey, result));
		return result;
	}

	/**
	 * Hands the actions for the client out, once, after what the model changed: the grids of the
	 * entries whose rows changed are bound again, then the fields and cells whose values changed.
	 * The model's data is kept in the page cache.
	 */
	@Override
	public List<Object> getActionResult() {
		IDataModel model = getModel();
		if (model != null) {
			BindingContext ctx = bindingContext();
			// Iterates over a copy, so a control added to cacheControls while binding does not
			// disturb the loop.
			for (Control control : new ArrayList<>(cacheControls.values())) {
				if (control instanceof EntryGrid && changedEntries.contains(((EntryGrid) control).getEntryKey())) {
					control.bindData(ctx);
				}
			}
			// Keyed by control and row, for example [amountEdit, 2]. A field changed several times
			// binds once per row, in first-change order, with the latest context.
			Map<List<Object>, BindingContext> fields = new LinkedHashMap<>();
			for (PropertyChangedArgs e : changes) {
				addChangedFields(e, ctx, fields);
			}
			fields.forEach((field, fieldCtx) -> ((Control) field.get(0)).bindData(fieldCtx));
			changes.clear();
			changedEntries.clear();
			// Runs after binding, so the next request finds the model's current data in the page
			// cache.
			model.updateCache();
		}
		return getClientProxy().getActionResult();
	}

	/**
	 * The client's answer to a message or confirm box: the listener kept for the callback id is
	 * called with the button pressed.
	 */
	public void confirmCallBack(String callBackId, int result) {
		// The key is "ConfirmCallBackListener." followed by the callback id.
		String listener = getPageCache().get(CONFIRM_CALLBACK + callBackId);
		if (listener == null) {
			return;
		}
		// Removed before the call, so an answer is handled once. A repeated answer with the same
		// id finds nothing and returns.
		getPageCache().remove(CONFIRM_CALLBACK + callBackId);
		ConfirmCallBackListener callBack = SerializationUtils.fromJsonString(listener, ConfirmCallBackListener.class);
		MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, callBackId, MessageBoxResult.forValue(result));
		// With a control key, that control takes the answer; otherwise the plugins do.
		if (callBack.getControlKey() != null) {
			((IConfirmCallBack) getControl(callBack.getControlKey())).confirmCallBack(e);
		} else {
			getPluginProxy().fireConfirmCallBack(e);
		}
	}

	/**
	 * Closes the form unless a plugin's beforeClosed cancels it: the parent's close callback gets
	 * the data returned to it, the client is told, and the page is released.
	 */
	public void close() {
		BeforeClosedEvent before = new BeforeClosedEvent(this);
		getPluginProxy().fireBeforeClosed(before);
		if (before.isCancel()) {
			return;
		}
		// The parent is looked up while both pages are still registered.
		FormView parent = (FormView) getParentView();
		CloseCallBack callBack = formShowParameter.getCloseCallBack();
		if (parent != null && callBack != null) {
			// The parent handles the returned data before the client is told to close this page.
			parent.closedCallBack(callBack, returnToParentData);
		}
		getClientProxy().addAction("close", getPageId());
		if (parent != null) {
			sendFormAction(parent);
		}
		// pageRelease and destroy fire while the page cache still holds the page's values. The
		// cache is cleared last.
		getPluginProxy().firePageRelease(new EventObject(this));
		getPluginProxy().fireDestory();
		// From here on, getView no longer finds this page.
		views.remove(getPageId());
		((PageCache) getPageCache()).clear();
	}

	private void closedCallBack(CloseCallBack callBack, Object returnData) {
		ClosedCallBackEvent e = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
		if (callBack.getControlKey() != null) {
			((ICloseCallBack) getControl(callBack.getControlKey())).closedCallBack(e);
		} else {
			getPluginProxy().fireClosedCallBack(e);
		}
	}

	/**
	 * Adds the fields showing a changed property to those to bind again, each with its row: a
	 * header field with the whole data, an entry's field with the changed rows, unless its grid
	 * is bound again.
	 */
	private void addChangedFields(PropertyChangedArgs e, BindingContext ctx, Map<List<Object>, BindingContext> fields) {
		IDataEntityProperty prop = e.getProperty();
		// "" stands for header fields and matches field edits whose entry key is blank.
		String entryKey = prop.getParent() instanceof EntryType ? prop.getParent().getName() : "";
		// The whole grid is bound again, so its cells are not bound one by one.
		if (changedEntries.contains(entryKey)) {
			return;
		}
		for (Control control : cacheControls.values()) {
			if (!(control instanceof FieldEdit) || !shows((FieldEdit) control, prop.getName())
					|| !entryKey.equals(StringUtils.isBlank(((FieldEdit) control).getEntryKey()) ? ""
							: ((FieldEdit) control).getEntryKey())) {
				continue;
			}
			if (entryKey.isEmpty()) {
				fields.put(Arrays.asList(control, -1), ctx);
				continue;
			}
			// One binding for each changed row, with that row's entity and index.
			for (ChangeData change : e.getChangeSet()) {
				DynamicObject row = change.getDataEntity();
				fields.put(Arrays.asList(control, change.getRowIndex()),
						new BindingContext(row.getDataEntityType(), row, change.getRowIndex()));
			}
		}
	}

	/** Whether the field shows the property: its own, or the start or end of a date range. */
	private static boolean shows(FieldEdit edit, String propName) {
		// && binds tighter than ||: the field's own key, or the start or end key of a date range.
		return propName.equals(edit.getFieldKey()) || edit instanceof DateRangeEdit
				&& (propName.equals(((DateRangeEdit) edit).getStartDateFieldKey())
						|| propName.equals(((DateRangeEdit) edit).getEndDateFieldKey()));
	}

	/**
	 * A decimal of an entry changed: the grids showing it bring their summaries up to date.
	 */
	private void entryAmountChanged(PropertyChangedArgs e) {
		IDataEntityProperty prop = e.getProperty();
		if (!(prop instanceof DecimalProp) || !(prop.getParent() instanceof EntryType)) {
			return;
		}
		// Old and new values, one pair per changed row, in change-set order. A null value stays
		// null through the cast.
		List<Tuple<BigDecimal, BigDecimal>> values = new ArrayList<>();
		for (ChangeData change : e.getChangeSet()) {
			values.add(new Tuple<>((BigDecimal) change.getOldValue(), (BigDecimal) change.getNewValue()));
		}
		for (Control control : new ArrayList<>(cacheControls.values())) {
			// Only grids of the property's entry, and in them only the decimal edits of that
			// field.
			if (control instanceof EntryGrid && prop.getParent().getName().equals(((EntryGrid) control).getEntryKey())) {
				for (FieldEdit edit : ((EntryGrid) control).getFieldEdits()) {
					if (edit instanceof DecimalEdit && prop.getName().equals(edit.getFieldKey())) {
						((EntryGrid) control).onBatchAmountChange(edit.getKey(), values);
					}
				}
			}
		}
	}

	/**
	 * Passes the model's events to the plugins, and keeps which entries' rows changed.
	 */
	private class PluginModelListener implements IDataModelListener {
		private final FormViewPluginProxy proxy;

		PluginModelListener(FormViewPluginProxy proxy) {
			this.proxy = proxy;
		}

		@Override
		public void createNewData(BizDataEventArgs e) {
			proxy.fireCreateNewData(e);
		}

		@Override
		public void afterCreateNewData(EventObject e) {
			proxy.fireAfterCreateNewData(e);
		}

		@Override
		public void beforeAddRow(BeforeAddRowEventArgs e) {
			proxy.fireBeforeAddRow(e);
		}

		@Override
		public void afterAddRow(AfterAddRowEventArgs e) {
			proxy.fireAfterAddRow(e);
			// Marked after the plugins have run, so getActionResult binds this entry's grid again.
			changedEntries.add(e.getEntryProp().getName());
		}

		@Override
		public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
			proxy.fireBeforeDeleteRow(e);
		}

		@Override
		public void afterDeleteRow(AfterDeleteRowEventArgs e) {
			proxy.fireAfterDeleteRow(e);
			changedEntries.add(e.getEntryProp().getName());
		}

		@Override
		public void beforeDeleteEntry(BeforeDeleteEntryEventArgs e) {
			proxy.fireBeforeDeleteEntry(e);
		}

		@Override
		public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
			proxy.fireAfterDeleteEntry(e);
			changedEntries.add(e.getEntryProp().getName());
		}

		@Override
		public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
			proxy.fireAfterMoveEntryDown(e);
			changedEntries.add(e.getEntryProp().getName());
		}
	}
}
