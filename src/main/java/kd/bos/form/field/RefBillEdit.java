/*
 * Implements a form field editor that references records of another bill entity and lets the user
 * pick them through an F7 list, a type-ahead lookup, a quick-add form or a detail view. Opening a
 * picker goes through createAndSetListShowParameter. It gathers filters from the cached QFilters,
 * permission services, bill status and the search filter, then lets BeforeF7SelectListeners adjust
 * or cancel the parameter. The list's result comes back in closedCallBack, which writes the chosen
 * primary keys into the header field or entry rows and fires AfterF7SelectListeners. Custom
 * filters and lookup settings live in the page cache so they outlive this instance, while the
 * f7Click flag and the searchFilter field set by one call change what later parameter builds
 * include.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.MobileFormPosition;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DefaultValueAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.ITreeEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropChangedContainer;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.param.BillParam;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.entity.param.ShowColumn;
import kd.bos.entity.property.IRefBillField;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.rule.RuleContainer;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.filter.helper.RefBillDataSearchHelper;
import kd.bos.filter.helper.RefBillQueryLookUpdataParameter;
import kd.bos.form.BindingContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.AfterBindingDataEvent;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BasedataEditListener;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.field.events.CellTipsClickEvent;
import kd.bos.form.field.events.CellTipsClickListener;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.list.IMobileListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.service.ServiceFactory;

/**
 * 引用单据编辑框
 */
@KSObject
public class RefBillEdit extends FieldEdit implements ICloseCallBack {
    private static final Log log = LogFactory.getLog(RefBillEdit.class);
    /**
     * Threshold of selected rows used in two places: at 5 or more rows closedCallBack holds back
     * grid cell updates, and modelSetValue suspends rules and property-changed events when
     * batchFirePropChanged is set.
     */
    private static final int STOP_REFRESH_GRID_ROW_SIZE = 5;
	private static final String BOS_FORM_METADATA = "bos-form-metadata";

	/**
	 * Span type used when tracing each listener call, so plugin time is recorded under the
	 * listener's class and method name.
	 */
	private static final String SPAN_TYPE_PLUGIN = "plugin";

	protected List<BeforeF7SelectListener> beforeF7SelectListeners;

	protected List<BeforeQuickAddNewListener> beforeQuickAddNewListeners;

	protected List<BasedataFuzzySearchListener> fuzzySearchListeners;

	/**
	 * Unlike the other listener lists, this one is created up front, so viewDetail can loop over
	 * it without a null check.
	 */
	List<Consumer<BeforeF7ViewDetailEvent>> beforeF7ViewDetailListeners = new ArrayList<>();

	protected List<CellTipsClickListener> cellTipsClickListeners;

	protected List<BasedataEditListener> basedataEditListeners;

	protected List<AfterF7SelectListener> afterF7SelectListeners;

	protected String displayProp;

	protected String editSearchProp;

	protected List<QFilter> qFilters;

	private String flexKey;

	/**
	 * When true, createAndSetListShowParameter restricts the list to bill status "C" and passes
	 * this value as showUsed; when false it sets F7ClickByFilter instead.
	 */
	protected boolean showOnlyAudited = true;

	/**
	 * Read only for entry fields: it decides whether the list allows multi-select and whether
	 * selected rows are spread over consecutive entry rows or a single value is written.
	 */
	private boolean f7MultipleSelect = true;

	/**
	 * Used only while multi-select is off: the chosen value is then also copied into the entry's
	 * other empty rows.
	 */
	private boolean f7BatchFill = true;
	/**
	 * When true, selections are sent to the client as frequent records and the list parameter asks
	 * for the frequent view.
	 */
	private boolean showFrequent;
	/**
	 * When set, writing 5 or more selected rows suspends form rules and property-changed handling
	 * until all rows are written.
	 */
	private boolean batchFirePropChanged = false;
	/**
	 * Zero makes the lookup fetch the configured page size; any other value fixes the lookup limit
	 * at 50 rows.
	 */
	private int displayStyle;

	/**
	 * When non-empty, viewDetail opens this form id instead of the referenced bill entity.
	 */
	private String layoutId;

	@SimplePropertyAttribute(name = "ShowFrequent")
	public boolean isShowFrequent() {
		return showFrequent;
	}

	public void setShowFrequent(boolean showFrequent) {
		this.showFrequent = showFrequent;
	}


	@SimplePropertyAttribute
	public int getDisplayStyle() {
		return displayStyle;
	}

	public void setDisplayStyle(int displayStyle) {
		this.displayStyle = displayStyle;
	}




	@SimplePropertyAttribute(name = "RefLayout")
	public String getLayoutId() {
		return layoutId;
	}

	public void setLayoutId(String layoutId) {
		this.layoutId = layoutId;
	}
	private boolean hasLayout() {
		return StringUtils.isNotEmpty(layoutId);
	}

	@SimplePropertyAttribute(name = "ShlowOnlyAudited")
	@DefaultValueAttribute("true")
	public boolean isShowOnlyAudited() {
		return showOnlyAudited;
	}

	public void setShowOnlyAudited(boolean showOnlyAudited) {
		this.showOnlyAudited = showOnlyAudited;
	}

	@SimplePropertyAttribute(name = "F7MultipleSelect")
	@DefaultValueAttribute("false")
	public boolean isF7MultipleSelect() {
		return f7MultipleSelect;
	}

	public void setF7MultipleSelect(boolean f7MultipleSelect) {
		this.f7MultipleSelect = f7MultipleSelect;
	}

	@SimplePropertyAttribute(name = "F7BatchFill")
	@DefaultValueAttribute("true")
	public boolean isF7BatchFill() {
		return f7BatchFill;
	}

	public void setF7BatchFill(boolean f7BatchFill) {
		this.f7BatchFill = f7BatchFill;
	}

	public boolean isBatchFirePropChanged() {
		return batchFirePropChanged;
	}

	public void setBatchFirePropChanged(boolean batchFirePropChanged) {
		this.batchFirePropChanged = batchFirePropChanged;
	}

	@KSMethod
	public QFilter getQFilter() {
		// Returns the first filter, or null when none is set; getQFilters may first rebuild the
		// list from the page cache.
		if (getQFilters() != null && !getQFilters().isEmpty()) {
			return getQFilters().get(0);
		}
		return null;
	}
	
	@KSMethod
	public void setQFilter(QFilter qFilter) {
		// The filter is added to the list, which is made when none exists yet, and cached.
		if(qFilters == null) {
			qFilters = new ArrayList<>();
		}
		qFilters.add(qFilter);
		setQFilters(qFilters);
	}
	
	public void setQFilters(List<QFilter> qFilters) {
		// Each filter is stored in serialized form under the key "<field key>_prop_qfilter", for
		// example "refbill_prop_qfilter" for a field keyed "refbill", so a later request whose
		// instance holds no list can rebuild it.
		List<String> filters = new ArrayList<>(10);
		for (QFilter qFilter : qFilters) {
			filters.add(qFilter.toSerializedString());
		}
		String cacheKey = String.format("%s_%s_%s", getKey(), "prop", "qfilter");
		IPageCache pageCache = getView().getService(IPageCache.class);
		pageCache.put(cacheKey, SerializationUtils.toJsonString(filters));
		this.qFilters = qFilters;
	}
	
	
	public List<QFilter> getQFilters() {
		// Restores the list from the page cache only when this instance holds none; once a list is
		// in memory it wins over the cache.
		String cacheKey = String.format("%s_%s_%s", getKey(), "prop", "qfilter");
		IPageCache pageCache = getView().getService(IPageCache.class);
		if (qFilters == null && pageCache.get(cacheKey) != null) {
			List<String> filters = SerializationUtils.fromJsonStringToList(pageCache.get(cacheKey), String.class);
			qFilters = new ArrayList<>(10);
			for (String filter : filters) {
				qFilters.add(QFilter.fromSerializedString(filter));
			}
		}
		return qFilters;
	}

	@SimplePropertyAttribute
	public String getDisplayProp() {
		return displayProp;
	}

	public void setDisplayProp(String displayProp) {
		this.displayProp = displayProp;
	}

	@SimplePropertyAttribute
	public String getEditSearchProp() {
		return editSearchProp;
	}

	public void setEditSearchProp(String editSearchProp) {
		this.editSearchProp = editSearchProp;
	}

	@SimplePropertyAttribute
	public String getFlexKey() {
		return flexKey;
	}

	public void setFlexKey(String flexKey) {
		this.flexKey = flexKey;
	}

	@KSMethod
	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		if (beforeF7SelectListeners == null) {
			beforeF7SelectListeners = new ArrayList<>();
		}
		this.beforeF7SelectListeners.add(listener);
	}
	
	@KSMethod
	public void addAfterF7SelectListener(AfterF7SelectListener listener) {
		if (afterF7SelectListeners == null) {
			afterF7SelectListeners = new ArrayList<>();
		}
		this.afterF7SelectListeners.add(listener);
	}

	public void addBeforeF7ViewDetailListener(Consumer<BeforeF7ViewDetailEvent> listener) {
		beforeF7ViewDetailListeners.add(listener);
	}

	public void addBasedataFuzzySearchListener(BasedataFuzzySearchListener listener) {
		if (fuzzySearchListeners == null) {
			fuzzySearchListeners = new ArrayList<>();
		}
		this.fuzzySearchListeners.add(listener);
	}

	public void addTipsClickListener(CellTipsClickListener listener) {
		if (cellTipsClickListeners == null) {
			cellTipsClickListeners = new ArrayList<>();
		}
		this.cellTipsClickListeners.add(listener);
	}

	public void addBasedataEditListener(BasedataEditListener listener) {
		if (basedataEditListeners == null) {
			basedataEditListeners = new ArrayList<>();
		}
		this.basedataEditListeners.add(listener);
	}

	@KSMethod
	public void addBeforeQuickAddNewListener(BeforeQuickAddNewListener listener) {
		if (beforeQuickAddNewListeners == null) {
			beforeQuickAddNewListeners = new ArrayList<>();
		}
		this.beforeQuickAddNewListeners.add(listener);
	}

	protected IDataEntityProperty getPrimaryKeyProp(EntityType mainEntityType) {
		// Looks up the primary key as a dotted path: for an entity named "order" with key "id" it
		// finds the property "order.id".
		return mainEntityType.findProperty(
				String.format("%s.%s", mainEntityType.getName(), mainEntityType.getPrimaryKey().getName()));
	}

	protected Object getPkId(int rowIndex) {
		// Reads the referenced object at the given row through the view's model; returns null when
		// the field is empty at that row.
		IDataModel model = view.getService(IDataModel.class);
		IDataEntityProperty property = getProperty();
		DynamicObject baseObject = (DynamicObject) model.getValue(property.getName(), rowIndex);
		if (baseObject == null) {
			return null;
		}
		return baseObject.getPkValue();
	}

	protected IDataModel getDataModel() {
		return getModel();
	}

	/**
	 * Runs before any list form opens: it fires BeforeF7SelectListeners and merges their custom
	 * filters into the parameter; false means the caller must not use the parameter.
	 */
	protected boolean triggerBeforeF7(ListShowParameter para, String sourceMethod) {
		int row = 0;
		// For an entry field the event carries the current entry row, and an entry with no rows
		// refuses the picker outright.
		if (getProperty().getParent() instanceof EntryType) {
			row = getView().getModel().getEntryCurrentRowIndex(getProperty().getParent().getName());
			if (getView().getModel().getEntryRowCount(getProperty().getParent().getName()) == 0) {
				return false;
			}
		}
		BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, row, getDataModel().getValue(getFieldKey()), sourceMethod);
		evt.setFormShowParameter(para);
		if (beforeF7SelectListeners != null) {
			for (BeforeF7SelectListener listener : beforeF7SelectListeners) {
				try (final EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN,
						listener.getClass().getName() + ".beforeF7Select");) {
					listener.beforeF7Select(evt);
				}
			}
			// Custom filters are merged only when listeners exist; null entries are skipped.
			for (QFilter qFilter : evt.getCustomQFilters()) {
				if (qFilter != null) {
					para.getListFilterParameter().getQFilters().add(qFilter);
				}
			}
			// The permission filter is still added on cancel, but false stops the caller from
			// showing the form.
			if (evt.isCancel()) {
				buildDataPermissionFilter(para);
				return false;
			}
		}

		buildDataPermissionFilter(para);

		return true;
	}

	private void buildDataPermissionFilter(ListShowParameter para) {
		// Uses the show-used and show-approved flags already set on the parameter, so it must run
		// after createAndSetListShowParameter sets them.
		List<QFilter> permissionFilters = FilterUtil.buildDataPermissionFilter(this.getBillEntityId(),
				para.isShowUsed(), para.isShowApproved());

		para.getListFilterParameter().getQFilters().addAll(permissionFilters);
	}

	protected String getItemTypeName() {
		return ResManager.loadKDString("请先选择多类别基础资料类型！", "RefBillEdit_0", BOS_FORM_METADATA, new Object[0]);
	}

	protected void checkNullException() {
		// Throws a business exception when no referenced entity is configured or that entity has
		// no F7 list form, so no list is built for a missing form.
		if (StringUtils.isBlank(getBillEntityId())) {
			throw new KDBizException(getItemTypeName());
		}
		if (FormMetadataCache.getListFormConfig(getBillEntityId()) == null) {
			throw new KDBizException(
					ResManager.loadKDString("当前单据未设计F7列表。", "RefBillEdit_1", BOS_FORM_METADATA, new Object[0]));
		}
	}

	protected ListShowParameter createAndSetListShowParameter(String sourceMethod) {
		// Builds the list parameter for every selection path (click, number input, lookup, client
		// id); sourceMethod is passed to BeforeF7SelectEvent so listeners can tell them apart.
		// Returns null when the property is missing or a listener cancels.
		ListShowParameter para = null;
		RefBillProp prop = (RefBillProp) getProperty();
		if (prop != null) {
			// Mobile views take a mobile list without the null checks; desktop views must pass
			// checkNullException first.
			if (getView() instanceof IMobileView) {
				para =createShowMobileListForm(prop);
			} else {
				checkNullException();
				para = createShowListForm(prop);
			}
		}
		if (para == null) {
			return null;
		}
		if (getView() instanceof IMobileView) {
			para.setSelectedRows(getPkIds());
		}
		// The list always shows approved records; showUsed follows showOnlyAudited.
		para.setShowApproved(true);
		para.setShowUsed(isShowOnlyAudited());
		//设置组织使用过滤
        setParamUseOrgId(para,prop);
		// The callback's control key routes the list's returned rows back to this edit's
		// closedCallBack.
		CloseCallBack closeCallBack = new CloseCallBack();
		closeCallBack.setControlKey(this.getKey());
		para.setCloseCallBack(closeCallBack);
		// addFilter replaces the whole ListFilterParameter, so every filter added below must come
		// after it or it would be lost.
		addFilter(para);
		if (!this.isShowOnlyAudited()) { // 不过滤单据状态
			para.setF7ClickByFilter(true);
		} else {
			String billStatus = prop.getBillStatus();
			if (StringUtils.isNotEmpty(billStatus)) {
				// Restricts the list to records whose bill status field equals "C" when the
				// property names a status field.
				para.getListFilterParameter().getQFilters().add(new QFilter(billStatus, "=", "C"));
			}
		}
		para.setShowFrequent(isShowFrequent());
		// Listeners see the parameter with all filters gathered so far; the search filter is
		// appended only afterwards.
		if (!triggerBeforeF7(para, sourceMethod)) {
			return null;
		}
		// searchFilter is set by getLookUpData and stays on the instance, so later builds also add
		// it.
		if (getSearchFilter() != null) {
			para.getListFilterParameter().getQFilters().add(getSearchFilter());
		}
		para.setHasRight(true);
		para.setCustomParam("callFromRefBillEdit", Boolean.TRUE);
		return para;
	}

	/**
	 * Returns zero or one primary key, taken from the field's current value, used to preselect
	 * rows in mobile lists.
	 */
	protected Object[] getPkIds() {
		IDataModel model = getDataModel();
		IDataEntityProperty property = getProperty();
		List<Object> pkIds = new ArrayList<>();
		DynamicObject dynamicObject = (DynamicObject) model.getValue(property.getName());
		if (dynamicObject != null) {
			pkIds.add(dynamicObject.getPkValue());
		}
		return pkIds.toArray(new Object[0]);
	}

	protected BaseShowParameter createAndSetBaseShowParameter() {
		// Builds the quick-add form parameter; shows a tip and returns null when no referenced
		// entity is configured.
		BaseShowParameter para = null;
		IRefBillField prop = (IRefBillField) getProperty();
		if (prop != null) {
			if (getBillEntityId() == null) {
				getView().showTipNotification(
						ResManager.loadKDString("请先选择多类别基础资料类型！", "RefBillEdit_0", BOS_FORM_METADATA, new Object[0]));
				return null;
			}
			para = createShowForm(prop);
		}
		if (para == null) {
			return null;
		}
		CloseCallBack closeCallBack = new CloseCallBack();
		// The action id lets close handling tell a quick-add form apart from a list selection.
		closeCallBack.setActionId("_Quick_Add_New_");
		closeCallBack.setControlKey(this.getKey());
		para.setCloseCallBack(closeCallBack);
		return para;
	}
	
	/**
	 * Set to true by click and kept that way unless setF7Click changes it; while false,
	 * getOtherFilters also adds the drop-down data-permission filters.
	 */
	private boolean f7Click = false;
	
	public boolean isF7Click() {
		return f7Click;
	}

	public void setF7Click(boolean f7Click) {
		this.f7Click = f7Click;
	}

	/**
	 * 弹出F7选择框
	 */
	public void click() {
		// The flag is set before the parameter is built so getOtherFilters skips the
		// drop-down-only permission filters for the F7 list.
		f7Click = true;
		ListShowParameter listShowParameter = createAndSetListShowParameter("click");
		if (listShowParameter == null) {
			return;
		}
		// Mobile views use the configured mobile F7 form when the bill parameter enables it;
		// otherwise the plain list parameter is shown.
		if (getView() instanceof IMobileView) {
			if (this.getMainEntityType() != null) {
				BillParam billParam = ParameterHelper.getBillParam(this.getMainEntityType().getName());
				if (billParam.getMobileListF7Config().isEnabled()) {
					listShowParameter.setSelectedRows(getPkIds());
					boolean isShowMobTreeForm = false;
					String billFormId = listShowParameter.getBillFormId();
					FormConfig cfg = FormMetadataCache.getMobListFormConfig(billFormId);
					boolean hasPlugin = false;
					if (cfg != null && !cfg.getPlugins().isEmpty())
						hasPlugin = true;
					// The tree form is used only for the tab F7 form, when its mobile list config
					// has no plugins and the tree option is on.
					if ("bos_moblisttabf7".equals(listShowParameter.getFormId()) && !hasPlugin
							&& billParam.getMobileListF7Config().isEnabledTree()) {
						isShowMobTreeForm = true;
					}
					final FormShowParameter createGeneralF7ShowForm;

					if (isShowMobTreeForm) {
						createGeneralF7ShowForm = CoreShowFormHelper.createMobileTreeListF7ShowForm(getKey(),
								listShowParameter, billParam.getMobileListF7Config().getPrimaryField(),
								billParam.getMobileListF7Config().getPageRow());
					} else {
						createGeneralF7ShowForm = CoreShowFormHelper.createMobileListF7ShowForm(getKey(),
								listShowParameter, billParam.getMobileListF7Config().getPrimaryField(),
								billParam.getMobileListF7Config().getSecondField(),
								billParam.getMobileListF7Config().getIconField(),
								billParam.getMobileListF7Config().isShowModal(),
								billParam.getMobileListF7Config().getPageRow());
					}
					createGeneralF7ShowForm.setCustomParam("showFrequent", isShowFrequent());
					// Without a caption from the list parameter, the referenced entity's display
					// name is used.
					if (StringUtils.isBlank(listShowParameter.getCaption())) {
						createGeneralF7ShowForm.setCaption(this.getMainEntityType().getDisplayName().toString());
					} else {
						createGeneralF7ShowForm.setCaption(listShowParameter.getCaption());
					}

					view.showForm(createGeneralF7ShowForm);
				} else {
					view.showForm(listShowParameter);
				}
			} else {
				view.showForm(listShowParameter);
			}
		} else {
			view.showForm(listShowParameter);
		}
	}
	
	public void quickAddNew(String text) {
		IRefBillField prop = (IRefBillField) getProperty();
		// When the referenced entity is tied to an organization field, that field must be filled;
		// its primary key is saved in the page cache under "createOrg" for the quick-add form.
		String orgPropKey = prop.getOrgProp();
		if (StringUtils.isNotBlank(orgPropKey)) {
			IDataModel model = getModel();
			DynamicObject org = (DynamicObject) model.getValue(orgPropKey);
			if (org == null) {
				getView().showErrorNotification(
						String.format(ResManager.loadKDString("%s未设值",
								"RefBillEdit_2", BOS_FORM_METADATA, new Object[0]),
								model.getProperty(orgPropKey).getDisplayName()));
				return;
			}
			IPageCache pageCache = model.getService(IPageCache.class);
			pageCache.put("createOrg", org.getPkValue().toString());
		}
		
		//校验当前页面的单据新增权限
		long userId = Long.parseLong(RequestContext.get().getUserId());
		// The user must hold add permission on the referenced entity in the current app, otherwise
		// an error is shown and nothing opens.
		String appid = getView().getFormShowParameter().getAppId();
		
		boolean hasNewPermission = ServiceFactory.getService(PermissionService.class).hasNewPermission(userId,
				appid, getBillEntityId());
		if(!hasNewPermission){
			getView().showErrorNotification(ResManager.loadKDString("用户没有基础资料的新增权限",
					"RefBillEdit_3", BOS_FORM_METADATA, new Object[0]));
			return ;
		}
		
		// The parameter can be null here; the event then carries null and the check below stops
		// the call.
		BaseShowParameter baseShowParameter = createAndSetBaseShowParameter();
		BeforeQuickAddNewEvent e = new BeforeQuickAddNewEvent(this, baseShowParameter);
		fireBeforeQuickAddNew(e);
		// Quick add stops if a listener cancels or clears the show parameter. Otherwise the
		// event's parameter is shown: the original one, or the one a listener put in its place.
		if (e.isCancel() || e.getShowParameter() == null) {
			return;
		}
		view.showForm(e.getShowParameter());
	}

	private void fireBeforeQuickAddNew(BeforeQuickAddNewEvent e) {
		// The cancel flag is checked before each listener, so once one cancels, the remaining
		// listeners are not called.
		if (beforeQuickAddNewListeners != null) {
			for (BeforeQuickAddNewListener listener : beforeQuickAddNewListeners) {
				if (e.isCancel()) {
					return;
				}
				try (final EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN,
						listener.getClass().getName() + ".beforeQuickAddNew");) {
					listener.beforeQuickAddNew(e);
				}
			}
		}
	}

	protected void addFilter(ListShowParameter listShowParameter) {
		// Replaces any existing filter parameter with one holding getOtherFilters and null as the
		// second argument.
		listShowParameter.setListFilterParameter(new ListFilterParameter(getOtherFilters(), null));
	}

	protected BillEntityType getMainEntityType() {
		// Returns null when no referenced entity id is set; showMore and getLookUpList test for
		// that.
		if (StringUtils.isBlank(getBillEntityId())) {
			return null;
		}
		return (BillEntityType) EntityMetadataCache.getDataEntityType(getBillEntityId());
	}

	protected ListShowParameter createShowListForm(RefBillProp prop) {
		// A layout id on the property takes the place of the entity id; multi-select is allowed
		// only for entry fields with f7MultipleSelect on.
		if(!StringUtils.isEmpty(prop.getLayoutId())) {
			return  CoreShowFormHelper.createShowListForm(prop.getLayoutId(), (isEntryProperty(prop) && isF7MultipleSelect()));
		}
		return CoreShowFormHelper.createShowListForm(getBillEntityId(), (isEntryProperty(prop) && isF7MultipleSelect()));
	}

	protected ListShowParameter createShowMobileListForm(RefBillProp prop) {
		MobileListShowParameter para = new MobileListShowParameter();	
		// The mobile list opens floating when the form is configured for a main new tab, else as a
		// modal anchored at the bottom; it is always single-select.
		FormConfig formConfig = FormMetadataCache.getMobListFormConfig(getBillEntityId());
		para.setCaption(formConfig.getCaption().toString());
		para.setLookUp(true);
		para.setBillFormId(getBillEntityId());
		ShowType showType;
		if (formConfig.getShowType() == ShowType.MainNewTabPage) {
			showType = ShowType.Floating;
		} else {
			showType = ShowType.Modal;
			para.setPosition(MobileFormPosition.Bottom);
		}
		para.getOpenStyle().setShowType(showType);
		para.setMultiSelect(false);
		String formId = formConfig.getF7ListFormId();
		if (StringUtils.isNotBlank(formId)) {
			para.setFormId(formId);
		}
		para.setMustInput(prop.isMustInput());
		return para;
	}
	

	protected BaseShowParameter createShowForm(IRefBillField prop) {
		BaseShowParameter para = new BaseShowParameter();
		FormConfig formConfig = FormMetadataCache.getFormConfig(getBillEntityId());
		para.setBillStatus(BillOperationStatus.ADDNEW);
		
		// The quick-add form copies the current view's show type, except that a new tab becomes a
		// main new tab and an in-container view becomes a modal.
		ShowType showType = this.getView().getFormShowParameter().getOpenStyle().getShowType();
		para.getOpenStyle().setShowType(showType);
		if(showType == ShowType.NewTabPage) {
			para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		} else if(showType == ShowType.InContainer) {
			para.getOpenStyle().setShowType(ShowType.Modal);
		}
		
		// The form id is replaced by the config's entity type id only when that is not blank.
		String formId = formConfig.getEntityTypeId();
		if (StringUtils.isNotBlank(formId)) {
			para.setFormId(formId);
		}
		return para;
	}

	protected String getBillEntityId() {
		return ((RefBillProp) getProperty()).getBillEntityId();
	}

	public void setItemByNumber(String number, int rowKey) {
		// Fills the field from a typed number, filtered by the same list filters the F7 would use;
		// returns quietly if the parameter build is refused.
		ListShowParameter listShowParameter = createAndSetListShowParameter("setItemByNumber");
		if (listShowParameter == null) {
			return;
		}
		int modelRowKey = rowKey;
		// Header fields always use model row 0; -1 in an entry means the current entry row, and
		// other values are used as given.
		if (StringUtils.isBlank(getEntryKey())) {
			modelRowKey = 0;
		} else if (rowKey == -1) {
			IDataModel model = getDataModel();
			modelRowKey = model.getEntryCurrentRowIndex(getEntryKey());
		}
		setItemValueByNumber(number, modelRowKey, listShowParameter.getListFilterParameter().getQFilters());
		if (StringUtils.isNotBlank(number)) {
			// Both addNewLineIfKeyField and the after-select event get rowKey as passed, which may
			// still be -1.
			addNewLineIfKeyField(1, rowKey);
		}
		AfterF7SelectEvent afterF7SelectEvent = new AfterF7SelectEvent(this, "", rowKey);
		List<String> inputTexts = new ArrayList<>();
		inputTexts.add(number);
		afterF7SelectEvent.setInputTexts(inputTexts);
		fireAfterF7SelectListeners(afterF7SelectEvent);
	}

	public void setItemByNumber(String number) {
		setItemByNumber(number, -1);
	}

	@Override
	public void bindData(BindingContext bctx) {
		super.bindData(bctx);
	}

	@Override
	public Object getBindingValue(BindingContext bctx) {
		Object value = super.getBindingValue(bctx);
		// A null model value is passed through without calling the property or listeners.
		if (value == null) {
			return null;
		}
		return getBindingRefBillValue(value);
	}

	protected Object getBindingRefBillValue(Object value) {
		// When the property returns an array, listeners may replace slot 1 with their display prop
		// and slot 2 with their edit-search prop; blank values leave the slots as built.
		Object bindValue = ((RefBillProp) getProperty()).getBindingRefBillValue(value, this.getDisplayProp());
		if (bindValue instanceof Object[] && basedataEditListeners != null) {
			AfterBindingDataEvent evt = new AfterBindingDataEvent(this, value);
			for (BasedataEditListener listener : basedataEditListeners) {
				try (final EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN,
						listener.getClass().getName() + ".afterBindingData");) {
					listener.afterBindingData(evt);
				}
			}
			Object[] bindValueArr = (Object[]) bindValue;
			if (StringUtils.isNotBlank(evt.getDisplayProp())) {
				bindValueArr[1] = evt.getDisplayProp();
			}
			if (StringUtils.isNotBlank(evt.getEditSearchProp())) {
				bindValueArr[2] = evt.getEditSearchProp();
			}
		}
		return bindValue;
	}

	public void cellTipsClick(int rowIndex, String tipsId) {
		// Fires CellTipsClickListeners with the row and tip id; does nothing when none were added.
		if (cellTipsClickListeners != null) {
			CellTipsClickEvent e = new CellTipsClickEvent(this, rowIndex, tipsId);
			for (CellTipsClickListener listener : cellTipsClickListeners) {
				try (final EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN,
						listener.getClass().getName() + ".clickTips");) {
					listener.clickTips(e);
				}
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Only list selections are handled; other return data, such as from a quick-add form, is
		// ignored here.
		if (!(e.getReturnData() instanceof ListSelectedRowCollection)) {
			return;
		}
		ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
		// An empty selection is ignored unless its clear flag is set, in which case modelSetValue
		// clears the field.
		if (rows == null || (rows.isEmpty() && !rows.isClearFlag())) {
			return;
		}
		// The row index is read before writing because modelSetValue may append rows and move the
		// current row.
		int rowIndex = getCurrentRowIndex();
		EntryGrid entryGrid = null;
		// For 5 or more rows in an entry, cell updates are held back while rows are written and
		// the grid is rebound once at the end.
		if (isStopRefreshGridCell(rows)) {
			entryGrid = (EntryGrid) getView().getControl(getProperty().getParent().getName());
			entryGrid.setStopUpdateCell(true);
		}
		modelSetValue(rows, rows.isClearFlag());
		AfterF7SelectEvent afterF7SelectEvent = new AfterF7SelectEvent(this, e.getActionId(), rowIndex);
		afterF7SelectEvent.setListSelectedRowCollection(rows);
		fireAfterF7SelectListeners(afterF7SelectEvent);
		// Frequent records are pushed to desktop clients only, and only when rows were chosen.
		if (!(getView() instanceof IMobileView) && !rows.isEmpty()) {
			showFrequent(rows);
		}
		if (entryGrid != null) {
			entryGrid.setStopUpdateCell(false);
			entryGrid.bindData(new BindingContext(getModel().getDataEntity()));
		}
	}

	private void fireAfterF7SelectListeners(AfterF7SelectEvent afterF7SelectEvent) {
		// Fires each AfterF7SelectListener in order, each inside its own trace span.
		if (afterF7SelectListeners != null) {
			for (AfterF7SelectListener listener : afterF7SelectListeners) {
				try (final EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN,
						listener.getClass().getName() + ".afterF7Select");) {
					listener.afterF7Select(afterF7SelectEvent);
				}
			}
		}
	}

	/**
	 * 显示常用记录
	 *
	 * @param rows
	 */
	protected void showFrequent(ListSelectedRowCollection rows) {
		// Sends the chosen rows to the client as the field's "frequent" property: a map with the
		// entity name under "type" and a list of [primary key, number, name] entries under "data".
		if (isShowFrequent()) {
			Map<String, Object> map = new HashMap<>();
			map.put("type", getMainEntityType().getName());
			List<Object> list = new ArrayList<>();
			map.put("data", list);
			for (ListSelectedRow row : rows) {
				List<Object> vals = new ArrayList<>();
				vals.add(row.getPrimaryKeyValue().toString());
				vals.add(row.getNumber());
				vals.add(row.getName());
				list.add(vals);
			}
			clientViewProxy.setFieldProperty(getKey(), "frequent", map);
		}
	}

	protected void modelSetValue(ListSelectedRowCollection rows) {
		modelSetValue(rows, false);
	}

	/**
	 * 根据实体属性获取值对象，设置值到属性中
	 *
	 * @param rows
	 * @param isAllowEmptyRow
	 *            值为空时。是否要写入为空
	 */
	protected void modelSetValue(ListSelectedRowCollection rows, boolean isAllowEmptyRow) {
		IDataEntityProperty property = getProperty();
		boolean isSuspendPropChanged = false;
		RuleContainer<FormRuleExecuteContext> ruleContainer = null;
		PropChangedContainer propChangedContainer = null;
		// Suspension happens only when batch firing is on and at least 5 rows were chosen; the
		// rule container is told the row count.
		if (isBatchFirePropChanged() && rows.size() >= STOP_REFRESH_GRID_ROW_SIZE) {
			isSuspendPropChanged = true;
			ruleContainer = getView().getService(RuleContainer.class);
			ruleContainer.suspend(rows.size());
			propChangedContainer = getModel().getService(PropChangedContainer.class);
			propChangedContainer.suspend();
		}
		if (isEntryProperty(property)) {
			modelSetEntryValue(rows, isAllowEmptyRow);
		} else {
			modelSetHeadValue(rows, isAllowEmptyRow);
		}
		// Property-changed handling is resumed before the rules are run again for the view.
		if (isSuspendPropChanged) {
			propChangedContainer.resume();
			ruleContainer.resume(new FormRuleExecuteContext(getView()));
		}
	}

	private void modelSetHeadValue(ListSelectedRowCollection rows, boolean isAllowEmptyRow) {
		IDataModel model = view.getService(IDataModel.class);
		// Header fields take only the first selected row; an empty selection clears the field only
		// when isAllowEmptyRow is true.
		if (rows.isEmpty()) {
			if (isAllowEmptyRow) {
				model.setValue(getFieldKey(), null);
			}
			return;
		}
		Object value = null;
		if (!rows.isEmpty()) {
			value = rows.get(0).getPrimaryKeyValue();
		}
		model.setValue(getFieldKey(), value);
	}

	private void modelSetEntryValue(ListSelectedRowCollection rows, boolean isAllowEmptyRow) {
		final IDataModel model = view.getService(IDataModel.class);
		IDataEntityProperty property = getProperty();
		// Rows are written starting from the entry's current row.
		int rowIndex = model.getEntryCurrentRowIndex(property.getParent().getName());
		if (rows.isEmpty()) {
			if (isAllowEmptyRow) {
				model.setValue(property.getName(), null, rowIndex);
			}
			return;
		}
		if (property instanceof RefBillProp) {
			if (rows.size() > 1) {
				getModel().getDataEntity(true);
			}
			// Referenced objects are loaded in one batch; any id not found is written as the raw
			// primary key instead.
			Map<Object, DynamicObject> bdObjs = loadReferenceDataBatch((RefBillProp) property, rows, rowIndex);
			// In a tree entry, rows are appended after the current row until enough follow it:
			// with 3 selected rows and no next rows, 2 are appended, and getEntryNextRows then
			// yields the current row plus the 2 new ones.
			if (property.getParent() instanceof ITreeEntryType) {
				String entryKey = property.getParent().getName();
				int nextCount = model.getEntryNextRowCount(entryKey, rowIndex);
				if (rows.size() > nextCount + 1) {
					model.appendEntryRow(entryKey, rowIndex, rows.size() - nextCount - 1);
				}
				int[] rowIndexs = model.getEntryNextRows(entryKey, rowIndex, true);
				int i = 0;
				for (Object id : rows.getPrimaryKeyValues()) {
					DynamicObject bdObj = bdObjs.get(id);
					Object value = bdObj != null ? bdObj : id;
					model.setValue(property.getName(), value, rowIndexs[i++]);
				}
			} else {
				// rowCount is read before rows are appended, so batchFill only touches rows that
				// existed before the selection.
				int rowCount = model.getEntryRowCount(property.getParent().getName());
				// A flat entry gets rows.size() - 1 new rows right after the current one.
				if (rows.size() > 1) {
					model.appendEntryRow(property.getParent().getName(), rowIndex, rows.size() - 1);
				}
				// Single select writes the first chosen row to the current row; multi select
				// writes each chosen row to consecutive rows from the current row.
				if (!isF7MultipleSelect()) {
					DynamicObject bdObj = bdObjs.get(rows.get(0).getPrimaryKeyValue());
					Object value = bdObj != null ? bdObj : rows.get(0).getPrimaryKeyValue();
					model.setValue(property.getName(), value, rowIndex);
					// 如果开启f7批量填充开关，则复制值到所有空行
					if (isF7BatchFill()) {
						batchFill(rowIndex, rowCount, property.getName(), value);
					}
				} else {
					for (ListSelectedRow row : rows) {
						DynamicObject bdObj = bdObjs.get(row.getPrimaryKeyValue());
						Object value = bdObj != null ? bdObj : row.getPrimaryKeyValue();
						model.setValue(property.getName(), value, rowIndex++);
					}
				}
			}
			// addNewLineIfKeyField gets the number of selected rows and the entry's current row
			// after writing.
			if (!rows.isEmpty() || (rows.isEmpty() && isAllowEmptyRow)) {
				addNewLineIfKeyField(rows.size(), getCurrentRowIndex());
			}
		} else
			throw new KDException(BosErrorCode.bOS,
					new Object[] {
							String.format(ResManager.loadKDString("属性类型%s必须是基础资料类型",
									"RefBillEdit_4", BOS_FORM_METADATA, new Object[0]), property.getPropertyType().getName()) });
	}

	private Map<Object, DynamicObject> loadReferenceDataBatch(RefBillProp property,
			ListSelectedRowCollection listSelectedRows, int rowIndex) {
		IDataModel model = this.view.getModel();
		// The complex type is taken from the current entry row, so the loaded objects match that
		// row's reference type; duplicate ids collapse in the set.
		DynamicObject row = model.getEntryRowEntity(property.getParent().getName(), rowIndex);
		DynamicObjectType bdType = property.getComplexType(row);
		Set<Object> bdIds = new HashSet<Object>();
		for (ListSelectedRow listSelectedRow : listSelectedRows) {
			bdIds.add(listSelectedRow.getPrimaryKeyValue());
		}
		return model.loadReferenceDataBatch(bdType, bdIds.toArray());
	}

	/**
	 * Copies value into each empty row below the rows count, skipping rowIndex: with 4 rows,
	 * current row 1 and rows 0 and 3 empty, rows 0 and 3 get the value.
	 */
	private void batchFill(int rowIndex, int rows, String fieldKey, Object value) {
		IDataModel model = getModel();
		for (int i = 0; i < rows; i++) {
			if (model.getValue(fieldKey, i) == null && (i != rowIndex)) {
				model.setValue(fieldKey, value, i);
			}
		}

	}

	private boolean isStopRefreshGridCell(ListSelectedRowCollection rows) {
		// True only for entry fields with 5 or more chosen rows; null or empty selections give
		// false.
		if (rows == null || rows.isEmpty()) {
			return false;
		}
		if (!isEntryProperty(getProperty())) {
			return false;
		}
		return rows.size() >= STOP_REFRESH_GRID_ROW_SIZE;
	}

	protected boolean isEntryProperty(IDataEntityProperty property) {
		return property.getParent() instanceof EntryType;
	}

	protected int getCurrentRowIndex() {
		// -1 stands for a header field, which has no entry row.
		int rowIndex = -1;
		if (isEntryProperty(getProperty())) {
			rowIndex = getModel().getEntryCurrentRowIndex(getProperty().getParent().getName());
		}
		return rowIndex;
	}

	public void showMore(String searchValue) {
		// Opens the full F7 list preloaded with the typed text: the text goes into a search map
		// under a fixed key, and the lookup's search fields go along, both set by a
		// BeforeF7SelectListener added before click runs.
		BillEntityType dt = getMainEntityType();
		if (dt == null) {
			return;
		}
		FuzzySearch setting = loadLookUpSetting(dt);
		Map<String, List<Object>> searchValueMap = new HashMap<>();
		List<Object> valueList = new ArrayList<>();
		if (!StringUtils.isBlank(searchValue)) {
			valueList.add(searchValue);
			searchValueMap.put("quanbu_id_6ab82085_7ef3_4a6d_9ad9_b02e54bfb06f", valueList);
		}
		// The listener is added to beforeF7SelectListeners and stays there after this call, so it
		// also runs on later F7 opens of this edit.
		addBeforeF7SelectListener(
				beforeF7SelectEvent -> {
					beforeF7SelectEvent.getFormShowParameter().setCustomParam("searchValueMap", searchValueMap);
					beforeF7SelectEvent.getFormShowParameter().setCustomParam("searchFields", setting.getSearchFields());
				});
		this.click();
	}

	public void getLookUpList(List<Object> args) {
		// Serves the client's type-ahead request: null args do nothing, and without a referenced
		// entity type the client receives an empty map.
		checkNullException();
		if (args != null) {
			BillEntityType dt = getMainEntityType();
			if (dt == null) {
				lookUpListInvoke(new HashMap<>());
				return;
			}
			lookUpListInvoke(getLookUpData(args, dt));
		}
	}

	protected Map<String, Object> getLookUpData(List<Object> args, BillEntityType dt) {
		// args[1] holds the typed search text; the whole args list is sent back under "args".
		String searchKey = (String) args.get(1);
		int start = 1;
		FuzzySearch setting = loadLookUpSetting(dt);
		int top;
		if (this.displayStyle == 0) {
			top = setting.getPageSize();
		} else {
			top = 50;
		}

		List<String> showFields = setting.getComboListFields().stream().map(ShowColumn::getId).collect(Collectors.toList());

		Map<String, Integer> fieldsIndexMap = new HashMap();
		this.getFieldIndexMap(dt, showFields, fieldsIndexMap);
		// The trimmed text becomes searchFilter before the list parameter is built, so
		// createAndSetListShowParameter adds it to the filters passed to the query.
		String fullSearchKey = searchKey.trim();
		List<String> searchFields = setting.getSearchFields();
		searchFilter = RefBillDataSearchHelper.getSearchFilter(fullSearchKey, searchFields, dt.getName());
		ListShowParameter para = createAndSetListShowParameter("getLookUpList");
		RefBillQueryLookUpdataParameter queryLookUpdataParameter = new RefBillQueryLookUpdataParameter(dt, searchFields, showFields, fullSearchKey, 0, top, fieldsIndexMap);
		queryLookUpdataParameter.setPara(para);
		queryLookUpdataParameter.setDefaultSort(setting.isDefaultSort());
		RefBillDataSearchHelper searchHelper = new RefBillDataSearchHelper(queryLookUpdataParameter);
		List<Object> allData = searchHelper.queryLookUpdata();

		List<Object> queryData = new ArrayList<>();
		boolean hasNext = false;
		// When the query returns fewer rows than top, all are kept; otherwise the last row is
		// dropped and next is set: with top 10 and 11 rows, rows 0 to 9 are sent and next is true.
		if (!allData.isEmpty()) {
			if (allData.size() < top) {
				top = allData.size();
			} else {
				top = allData.size() - 1;
				hasNext = true;
			}
			for (int i = start - 1; i < top; i++) {
				queryData.add(allData.get(i));
			}
		}
		// Fuzzy search listeners share one event and may replace the list of rows that is sent.
		if (fuzzySearchListeners != null) {
			BasedataFuzzySearchEvent evt = new BasedataFuzzySearchEvent(this, queryData);
			for (BasedataFuzzySearchListener listener : fuzzySearchListeners) {
				try (final EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN,
						listener.getClass().getName() + ".handleData");) {
					listener.handleData(evt);
				}
			}
			queryData = evt.getQueryData();
		}
		// The payload keys are read by the client: columns, rows, a next-page flag, this field's
		// key, the page size and the original args.
		Map<String, Object> data = new HashMap<>();
		data.put("columns", createShowColumns(setting, fieldsIndexMap));
		data.put("data", queryData);
		data.put("next", hasNext);
		data.put("k", key);
		data.put("size", setting.getPageSize());
		data.put("args", args);
		return data;
	}

	private List<ShowColumn> createShowColumns(FuzzySearch setting, Map<String, Integer> fieldsIndexMap) {
		// Places each configured column at the index the field index map gives it, padding with an
		// empty column when the column is one slot ahead; unmapped columns are appended. With map
		// {A:0, B:2} and columns A, B the result is A, empty, B.
		int index = 0;
		List<ShowColumn> showColumns = new ArrayList();
		Iterator columnIterator = setting.getComboListFields().iterator();

		while (columnIterator.hasNext()) {
			ShowColumn showColumn = (ShowColumn) columnIterator.next();
			if (fieldsIndexMap.containsKey(showColumn.getId())) {
				Integer i = fieldsIndexMap.get(showColumn.getId());
				if (i == index) {
					showColumns.add(fieldsIndexMap.get(showColumn.getId()), showColumn);
				} else {
					showColumns.add(new ShowColumn());
					++index;
					if (i == index) {
						showColumns.add(fieldsIndexMap.get(showColumn.getId()), showColumn);
					}
				}
			} else {
				showColumns.add(showColumn);
			}

			++index;
		}

		return showColumns;
	}

	private QFilter searchFilter = null;

	public QFilter getSearchFilter() {
		return searchFilter;
	}

	protected void getFieldIndexMap(BillEntityType basedataEntityType, List<String> showFields, Map<String, Integer> fieldsIndexMap) {
		this.getMainEntityType();
		// Fills fieldsIndexMap with the positions the search helper gives each shown field for
		// this entity type.
		fieldsIndexMap.putAll(RefBillDataSearchHelper.getFieldsIndexMap(basedataEntityType, showFields));
	}

	protected void lookUpListInvoke(Map<String, Object> data) {
		// Entry fields send the current row and call the entry control (the entry control key, or
		// the entry key when that is blank); header fields send row 0 and call this field's own
		// control.
		if (getProperty().getParent() instanceof EntryType) {
			int rowIndex = this.getCurrentRowIndex();
			data.put("r", rowIndex);
			String ctlKey = (StringUtils.isBlank(getEntryControlKey()))? getEntryKey() : getEntryControlKey();
			clientViewProxy.invokeControlMethod(ctlKey, "setLookUpListValue", data);
		}else {
			data.put("r", 0);
			clientViewProxy.invokeControlMethod(key, "setLookUpListValue", data);
		}
	}

	/**
	 * 基础资料通用查找配置缓存
	 */
	protected FuzzySearch loadLookUpSetting(BillEntityType refBDType) {
		FuzzySearch setting = null;
		IPageCache pageCache = this.getView().getService(IPageCache.class);
		// The lookup setting is cached per entity name as JSON in the page cache, and combo
		// captions are set on it whether it was just loaded or read from the cache.
		String cachedKey = "searchSetting" + refBDType.getName();
		String search = pageCache.get(cachedKey);
		if (search == null) {
			setting = RefBillDataSearchHelper.loadLookUpSetting(refBDType);
			pageCache.put(cachedKey, SerializationUtils.toJsonString(setting));
		} else {
			setting = SerializationUtils.fromJsonString(search, FuzzySearch.class);
		}
		setComboFieldCaption(refBDType, setting);
		return setting;
	}

	protected void setComboFieldCaption(BillEntityType refBDType, FuzzySearch setting) {
		RefBillDataSearchHelper.setComboFieldCaption(refBDType, setting);
	}

	/**
	 * 默认查找配置
	 */
	protected FuzzySearch buildDefLookUpSetting(BasedataEntityType refBDType) {
		// Adds the number field and then the name field as search items of width 156; the name is
		// skipped when blank or equal to the number field.
		FuzzySearch setting = new FuzzySearch();
		String number = refBDType.getNumberProperty();
		String name = refBDType.getNameProperty();
		if (StringUtils.isNotBlank(number)) {
			ParameterHelper.addItem(setting, number, refBDType.findProperty(number).getDisplayName().toString(), 156,
					true);
		}
		if (StringUtils.isNotBlank(name) && !name.equals(number)) {
			ParameterHelper.addItem(setting, name, refBDType.findProperty(name).getDisplayName().toString(), 156, true);
		}
		return setting;
	}

	public void setItemByIdFromClient(List<Object> args) {
		// args[0] is the primary key chosen on the client; a blank key or a refused parameter
		// build ends the call.
		if (args == null || StringUtils.isBlank(args.get(0))) {
			return;
		}
		ListShowParameter listShowParameter = createAndSetListShowParameter("setItemByIdFromClient");
		if (listShowParameter == null) {
			return;
		}
		Object pk = args.get(0);
		IDataModel model = getDataModel();
		int index = getCurrentRowIndex();
		// For a single-select entry field with batch fill on, the raw key is copied into every
		// other empty row before the current row is set.
		if (isF7BatchFill() && isEntryProperty(prop) && !isF7MultipleSelect()) {
			int rows = model.getEntryRowCount(this.getEntryKey());
			batchFill(index, rows, this.getFieldKey(), pk);
		}
		// The current row is set by id through the model, checked against the same filters the F7
		// list uses.
		setItemValueByID(pk, index, listShowParameter.getListFilterParameter().getQFilters());
		getView().setReturnData(args);
		// After setting, the loaded object supplies number and name for the frequent list, in the
		// same [key, number, name] shape showFrequent uses.
		if (isShowFrequent()) {
			Object baseData = getDataModel().getValue(getFieldKey(), index);
			if (baseData instanceof DynamicObject) {
				String numberKey = ((BasedataEntityType) ((DynamicObject) baseData).getDataEntityType())
						.getNumberProperty();
				String nameKey = ((BasedataEntityType) ((DynamicObject) baseData).getDataEntityType())
						.getNameProperty();
				Map<String, Object> map = new HashMap<>();
				map.put("type", getMainEntityType().getName());
				List<Object> list = new ArrayList<>();
				map.put("data", list);
				List<Object> vals = new ArrayList<>();
				if (pk != null) {
					vals.add(pk.toString());
				}
				vals.add(((DynamicObject) baseData).get(numberKey));
				vals.add(((DynamicObject) baseData).getString(nameKey));
				list.add(vals);
				clientViewProxy.setFieldProperty(getKey(), "frequent", map);
			}
		}
		if (StringUtils.isNotBlank(args.get(0))) {
			addNewLineIfKeyField(1, getCurrentRowIndex());
		}
		// The event row is the current entry row, 0 for a header field.
		AfterF7SelectEvent afterF7SelectEvent = new AfterF7SelectEvent(this, "", isEntryProperty(prop) ? index : 0);
		List<Object> inputValues = new ArrayList<>();
		inputValues.add(args.get(0));
		afterF7SelectEvent.setInputValues(inputValues);
		fireAfterF7SelectListeners(afterF7SelectEvent);
	}

	protected void setItemValueByID(Object pk, int index, List<QFilter> baseQFilters) {
		// A locked field rejects the change with a business exception naming the field; otherwise
		// the model loads and sets the record by id.
		if (!checkEditFieldStatus()) {
			throw new KDBizException(BosErrorCode.variableNotValid,
					new Object[] { String
							.format(
									ResManager.loadKDString("无法修改锁定字段%s的值。",
											"RefBillEdit_5", BOS_FORM_METADATA, new Object[0]),
									getDisplayName()) });
		}
		getDataModel().setItemValueByID(getFieldKey(), pk, index, baseQFilters);
	}

	protected void setItemValueByNumber(String number, int rowKey, List<QFilter> baseQFilters) {
		// Same lock check as setItemValueByID, then the model resolves the number against the
		// given filters.
		if (!checkEditFieldStatus()) {
			throw new KDBizException(BosErrorCode.variableNotValid,
					new Object[] { String
							.format(
									ResManager.loadKDString("无法修改锁定字段%s的值。",
											"RefBillEdit_5", BOS_FORM_METADATA, new Object[0]),
									getDisplayName()) });
		}
		getDataModel().setItemValueByNumber(getFieldKey(), number, rowKey, baseQFilters);
	}

	protected List<QFilter> getOtherFilters() {
		// Combines, in order, the filters set through setQFilters, the property's own reference
		// filters for the current app and permission item, the drop-down permission filters when
		// f7Click is false, and a per-field data rule from the permission service.
		List<QFilter> filters = new ArrayList<>();
		if (getQFilters() != null) {
			filters.addAll(getQFilters());
		}
		String appId = getView().getFormShowParameter().getAppId();
		filters.addAll(FilterUtil.buildRefBillPropertyQFilters(getModel(), getBillEntityId(), (IRefBillField) getProperty(), appId,
				getView().getFormShowParameter().getPermissionItemId()));
		long userId = Long.parseLong(RequestContext.get().getUserId());
		
		//只需要在下拉框的时候添加
		if(!f7Click) {
			ITimeService timeService = getView().getService(ITimeService.class);
			IUserService userService = getView().getService(IUserService.class);
			
			String entityNumber = this.getMainEntityType().getName();
			filters.addAll(FilterUtil.buildDataPermFilter(userId, appId, entityNumber));
			filters.addAll(FilterUtil.buildSpecialDataPermFilter(timeService, userService, appId, entityNumber));
		}
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		String entityNum = showParameter.getFormConfig().getEntityTypeId();
		// Without an entity type id on the current form, no per-field data rule is looked up.
		if (entityNum == null) {
			return filters;
		}
		// 获取数据权限，设置过滤条件
		Map<String, Object> customParam = new HashMap<>(16);
		PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
		// The rule is requested for this field's key with the org ids collected by
		// setParamUseOrgId.
		QFilter qfilter = permissionService.getDataRuleForBdProp(userId, appId, entityNum, getKey(),
				getView().getFormShowParameter().getPermissionItemId(),
				useOrgIds, customParam);
		if (qfilter != null) {
			filters.add(qfilter);
		}
		return filters;
	}
	
	@Deprecated
	public void getF7ComboList() {
		// Sends up to 20 records, ordered by primary key and restricted by the list filters, to
		// the client as [number, name, primary key] rows; both text columns are read from the bill
		// number property.
		BillEntityType dt = getMainEntityType();
		String entityName = dt.getName();
		String pk = dt.getPrimaryKey().getName();
		String numberProp = dt.getBillNo();
		String nameProp = dt.getBillNo();
		String fields = numberProp + "," + nameProp + "," + pk;
		int start = 1;
		int top = 20;
		ListShowParameter listShowParameter = createAndSetListShowParameter("f7combolist");
		if (listShowParameter == null) {
			return;
		}
		List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
		ORM orm = ORM.create();
		DataSet ds = orm.queryDataSet(this.getClass().getName(), entityName, fields, filters.toArray(new QFilter[0]),
				pk, top);
		DynamicObjectCollection queryCollection = orm.toPlainDynamicObjectCollection(ds, start - 1, top);
		Map<String, Object> data = new HashMap<>();
		List<Object> arrs = new ArrayList<>();
		Iterator<DynamicObject> iterator = queryCollection.iterator();
		while (iterator.hasNext()) {
			List<Object> arr = new ArrayList<>();
			DynamicObject dynamicObject = iterator.next();
			arr.add(dynamicObject.getString(numberProp));
			arr.add(dynamicObject.getString(nameProp));
			arr.add(dynamicObject.getString(pk));
			arrs.add(arr);
		}
		data.put("data", arrs);
		int rowIndex = 0;
		// Entry fields send the current row to the entry control; header fields send row 0 to this
		// field's control.
		if (getProperty().getParent() instanceof EntryType) {
			String entryKey = getEntryKey();
			rowIndex = getModel().getEntryCurrentRowIndex(entryKey);
			data.put("r", rowIndex);
			clientViewProxy.invokeControlMethod(entryKey, "setF7ComboListValue", data);
		} else {
			data.put("r", rowIndex);
			clientViewProxy.invokeControlMethod(key, "setF7ComboListValue", data);
		}
	}

	// 获取单据选择行id集合
	private List<Object> getSelectBaseIds(ListSelectedRowCollection rows) {
		List<Object> baseIds = new ArrayList<>();
		for (ListSelectedRow row : rows) {
			// 获取行主键
			Object val = row.getPrimaryKeyValue();
			baseIds.add(val);
		}
		return baseIds;
	}
	
	/**
	 * 查看详情
	 */
	@SuppressWarnings("unchecked")
	public void viewDetail(Map<String, Object> param) {
		// The client sends the row under "rowKey"; an empty field at that row shows a tip instead
		// of opening anything.
		int rowKey = (Integer) param.get("rowKey");

		Object pkObject = getPkId(rowKey);
		if (pkObject == null) {
			getView().showTipNotification(ResManager.loadKDString("请先输入引用单据！",
					"RefBillEdit_6", BOS_FORM_METADATA, new Object[0]));
			return;
		}

		BeforeF7ViewDetailEvent beforeF7ViewDetailEvent = new BeforeF7ViewDetailEvent(this, rowKey, pkObject);
		// Listeners may cancel the detail view through the shared event.
		for (Consumer<BeforeF7ViewDetailEvent> consumer : beforeF7ViewDetailListeners) {
			try (final EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN,
					consumer.getClass().getName() + ".accept");) {
				consumer.accept(beforeF7ViewDetailEvent);
			}
		}

		if (beforeF7ViewDetailEvent.isCancel()) {
			return;
		}

		FormShowParameter parameter;
		// Mobile list views get a mobile bill parameter; others get a base show parameter.
		if (getView() instanceof IMobileListView) {
			parameter = new MobileBillShowParameter();
		} else {
			parameter = new BaseShowParameter();
		}
		//设置组织使用过滤
		this.setParamUseOrgId(parameter,(RefBillProp) getProperty());

		String billEntityId = getBillEntityId();
		// 业务单元
		Object source = beforeF7ViewDetailEvent.getSource();
		// When the source is an org edit whose property has org function "01", the detail opens
		// the bos_adminorg entity instead.
		if (source instanceof OrgEdit) {
			OrgProp prop = (OrgProp) ((OrgEdit) source).getProperty();
			if ("01".equals(prop.getOrgFunc())) {
				billEntityId = "bos_adminorg";
			}
		}
		// The detail page id is the current page id followed by the record's primary key, so
		// reopening the same record finds the page already open.
		String objId = String.valueOf(pkObject);
		String pageId = getView().getPageId();
		IFormView view = getView().getView(pageId + objId);
		if (Objects.nonNull(view)) {
			// An open page is brought forward by activating its tab in the main page's
			// "_submaintab_" container; the main page id comes from the "mainPageId" custom param,
			// or the parent page id when that is blank. Without that tab a new page is opened.
			String mainPageId = getView().getFormShowParameter().getCustomParam("mainPageId");
			if (StringUtils.isBlank(mainPageId)) { // 老表单采用原来获取方式
				mainPageId = getView().getFormShowParameter().getParentPageId();
			}
			IFormView viewNoPlugin = getView().getViewNoPlugin(mainPageId);// 单据视图
			Tab tab = (Tab) viewNoPlugin.getControl("_submaintab_");
			if (tab != null) {
				tab.activeTab(pageId + objId);
				getView().sendFormAction(viewNoPlugin);// 唤醒、刷新
				return;
			}

		}

		FormConfig formConfig = FormMetadataCache.getFormConfig(billEntityId);
		LocaleString caption = formConfig.getCaption();
		parameter.setParentFormId(this.view.getFormShowParameter().getParentFormId());
		((BillShowParameter) parameter).setStatus(OperationStatus.VIEW);
		// The show type comes from the form config; non-modal pages are placed in the "tabap"
		// target.
		parameter.getOpenStyle().setShowType(formConfig.getViewShowType());

		if (formConfig.getViewShowType() != ShowType.Modal) {
			parameter.getOpenStyle().setTargetKey("tabap");
		}

		parameter.setFormId(this.hasLayout()?this.getLayoutId(): billEntityId);
		((BillShowParameter) parameter).setPkId(objId);
		((BillShowParameter) parameter).setBillStatus(BillOperationStatus.VIEW);
		parameter.setPageId(pageId + objId);

		IDataEntityProperty property = this.getProperty();
		IDataModel model = this.getModel();
		// The referenced object is read again to add its bill number to the caption: on a
		// non-modal page a caption "Order" with number "SO-001" becomes "Order-SO-001".
		DynamicObject billObject = (DynamicObject) model.getValue(property.getName(), rowKey);
		BillEntityType type = (BillEntityType) billObject.getDataEntityType();

		parameter.setCaption(caption.toString());

		if (formConfig.getViewShowType() != ShowType.Modal) {
			if (!StringUtils.isBlank(type.getBillNo()) && !isBlank(billObject.get(type.getBillNo()))) {
				parameter.setCaption(caption.toString() + "-" + billObject.get(type.getBillNo()));
			}
		}

		getView().showForm(parameter);
	}

	private boolean isBlank(Object value) {
		// Blank strings and empty localized values both count as blank.
		if (StringUtils.isBlank(value)) {
			return true;
		}
		if (value instanceof OrmLocaleValue) {
			OrmLocaleValue local = (OrmLocaleValue) value;
			return local.isEmpty();
		}
		return false;
	}
	/**
	 * Each setParamUseOrgId call appends its org id here; getOtherFilters passes the list to the
	 * permission service.
	 */
	private List<Long> useOrgIds = new ArrayList<Long>(10);
	/**
	 *  设置组织使用
	 * @param parameter
	 * @param refBillField
	 */
	protected void setParamUseOrgId(FormShowParameter parameter,IRefBillField refBillField) {
		// Takes the org id from the property's org field (read as "<field>_id"), or from the
		// entity's main org when no org field is set; 0 means no org was found.
		long orgId = 0;
		if (StringUtils.isNotEmpty(refBillField.getOrgProp())) {
			Object value = getDataModel().getValue(refBillField.getOrgProp() + "_id");
			if (value != null) {
				orgId = (Long) value;
			}
		} else {
			String mainOrg = getModel().getDataEntityType().getMainOrg();
			orgId = StringUtils.isNotBlank(mainOrg) ? getMainOrgId(mainOrg) : 0;
		}
		useOrgIds.add(orgId);
		//业务组织
        if (parameter instanceof ListShowParameter) {
            ((ListShowParameter) parameter).setUseOrgId(orgId);
        } else {
            ((BaseShowParameter) parameter).setUseOrgId(orgId);
        }
	}
	/**
	 *
	 * @Description 获取主业务组织
	 *
	 */
	protected long getMainOrgId(String mainOrg) {
		// A main org stored as a referenced object gives its primary key parsed as a long; a
		// stored Long is used directly; anything else gives 0.
		DynamicObject obj = getModel().getDataEntity();
		long orgId = 0;
		Object orgObj = obj.get(mainOrg);
		if (orgObj != null) {
			if (orgObj instanceof DynamicObject) {
				orgId = Long.parseLong(String.valueOf(((DynamicObject) orgObj).getPkValue()));
			} else if (orgObj instanceof Long) {
				orgId = (Long) orgObj;
			}
		}
		return orgId;
	}




}
