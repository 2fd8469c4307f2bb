/*
 * Drives a form field that points at base data records. It builds the parameters for opening a
 * selection list (F7) or a quick-create form, lets plugin listeners adjust or cancel those steps,
 * and writes the chosen primary keys back into the data model for a header field or an entry-row
 * field. The list filters are assembled in createAndSetListShowParameter, in this order: custom
 * QFilters kept in the page cache, property and permission filters from getOtherFilters, listener
 * filters, data-permission filters, the fuzzy-search filter and controller filters. Client calls
 * such as click, getLookUpList, setItemByIdFromClient, setItemByNumber, showMore, getFeqData and
 * viewDetail each start from that parameter or from the bound value. The list dialog returns
 * through closedCallBack, which writes the values via modelSetValue and then fires the
 * afterF7Select listeners.
 */
package kd.bos.form.field;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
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
import kd.bos.base.BaseDataControllerService;
import kd.bos.base.BaseShowParameter;
import kd.bos.base.BasedataHelper;
import kd.bos.base.IBasedataController;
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
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.ITreeEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropChangedContainer;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.filter.TypeChange;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.nameversion.NameVersionService;
import kd.bos.entity.param.BillParam;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.entity.param.ShowColumn;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.rule.RuleContainer;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.filter.helper.BaseDataSearchHelper;
import kd.bos.filter.helper.QueryLookUpdataParameter;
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
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.EntryViewType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.AddFuzzySearchEvent;
import kd.bos.form.field.events.AfterBindingDataEvent;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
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
import kd.bos.form.field.events.FuzzySearchsListener;
import kd.bos.form.flex.IFlexEdit;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.lang.Lang;
import kd.bos.list.IMobileListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.query.impl.BaseData;
import kd.bos.list.query.impl.BaseDataQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.ICorePermissionService;
import kd.bos.permission.api.PermissionService;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.service.DispatchService;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.lookup.ServiceLookup;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 基础资料编辑
 */
@KSObject
@SdkPublic
@SuppressWarnings({"unchecked", "rawtypes" })
public class BasedataEdit extends FieldEdit implements ICloseCallBack {

	private static final Log log = LogFactory.getLog(BasedataEdit.class);
	/**
	 * 用户选择的基础资料行数超过该值，会暂停更新表格，设置完值再更新表格
	 */
	private static final int STOP_REFRESH_GRID_ROW_SIZE = 5;
	// Resource project name passed to every ResManager.loadKDString call in this class, so that
	// localized messages resolve against one bundle.
	private static final String BOS_FORM_METADATA = "bos-form-metadata";
	// Span type and tag keys used with EntityTracer: listener calls are wrapped in "plugin" spans,
	// and the exceptions thrown here are reported under the BasedataEdit type, tagged with the
	// field key and base entity id.
	private static final String SPAN_TYPE_PLUGIN = "plugin";
	private static final String SPAN_TYPE_BASEDATAEDIT = "BasedataEdit";
	private static final String SPAN_TAG_FIELDKEY = "fieldKey";
	private static final String SPAN_TAG_BASEENTITYID = "baseEntityId";
	// Compared by isBaseTreeTpl with each comma-separated entry of an entity's inherit path; a
	// match makes getFeqData query the base data in tree-template mode.
	private static final String BASE_TREE_TPL = "b0d31cea000001ac";
	// Custom parameter key that viewDetail sets to true on the detail form it opens.
	private static final String PERM_IGNORE_CHECKAPP = "PERM_IGNORE_CHECKAPP";

	// Listener lists start as null and are created on the first add, so every fire method checks
	// for null before it iterates.
	protected List<BeforeF7SelectListener> beforeF7SelectListeners;

	protected List<BeforeQuickAddNewListener> beforeQuickAddNewListeners;

	protected List<BasedataFuzzySearchListener> fuzzySearchListeners;

	// Unlike the other listener lists, this one is created eagerly, so viewDetail can loop over it
	// without a null check.
	List<Consumer<BeforeF7ViewDetailEvent>> beforeF7ViewDetailListeners = new ArrayList<>();

	protected List<CellTipsClickListener> cellTipsClickListeners;

	protected List<BasedataEditListener> basedataEditListeners;

	protected List<AfterF7SelectListener> afterF7SelectListeners;

	// Passed to BasedataProp.getBindingBasedataValue to pick the property shown in the field; an
	// afterBindingData listener can override the result per binding.
	protected String displayProp;

	protected String editSearchProp;

	// Local copy of the custom filters; the page cache is the lasting store, and getQFilters
	// rebuilds this list from the cache whenever it is null.
	protected List<QFilter> qFilters;

	private String flexKey;

	// Copied into the list parameter's showUsed flag; when false, createAndSetListShowParameter
	// also sets F7ClickByFilter.
	protected boolean is_ShowUsed = true;

	private boolean f7MultipleSelect = true;

	/**
	 * F7单选时，是否批量填充分录中的空值，默认批量填充
	 */
	private boolean f7BatchFill = true;

	// When true, selections are pushed to the client as "frequent" entries, and getFeqData can
	// later resolve them.
	private boolean showFrequent;

	@SimplePropertyAttribute(name = "ShowFrequent")
	public boolean isShowFrequent() {
		return showFrequent;
	}

	public void setShowFrequent(boolean isShowFrequent) {
		showFrequent = isShowFrequent;
	}

	// When true and at least STOP_REFRESH_GRID_ROW_SIZE rows are selected, modelSetValue suspends
	// form rules and property-changed events and resumes both once all values are set.
	private boolean batchFirePropChanged = false;

	// Style 0 makes getLookUpData use the fuzzy-search page size as the lookup limit; any other
	// value fixes the limit at 50 rows.
	private int displayStyle;

	@SimplePropertyAttribute
	public int getDisplayStyle() {
		return displayStyle;
	}

	public void setDisplayStyle(int displayStyle) {
		this.displayStyle = displayStyle;
	}

	/**
	FormId
	 */
	private String layoutId;

	/**
	 获取LayoutId
	 */
	@SimplePropertyAttribute(name = "RefLayout")
	public String getLayoutId() {
		return layoutId;
	}

	/**
	 设置LayoutId
	  layoutId LayoutId
	 */
	public void setLayoutId(String layoutId) {
		this.layoutId = layoutId;
	}

	// viewDetail opens the layout form instead of the base entity's own form when this returns
	// true.
	private boolean hasLayout() {
		return StringUtils.isNotEmpty(layoutId);
	}

	/**
	 * 是否显示使用过
	 */
	@SimplePropertyAttribute(name = "ShowUsed")
	@DefaultValueAttribute("true")
	public boolean isShowUsed() {
		return is_ShowUsed;
	}

	public void setShowUsed(boolean isShowUsed) {
		this.is_ShowUsed = isShowUsed;
	}

	@SimplePropertyAttribute(name = "F7MultipleSelect")
	@DefaultValueAttribute("true")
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

	// Only the first cached filter is returned, so callers that added several filters through
	// setQFilter or setQFilters see just the first one here.
	@KSMethod
	public QFilter getQFilter() {
		if (this.getQFilters() != null && !this.getQFilters().isEmpty()) {
			return this.getQFilters().get(0);
		}
		return null;
	}

	// Appends rather than replaces: each call adds one more filter, and the whole list is
	// re-serialized into the page cache through setQFilters.
	@KSMethod
	public void setQFilter(QFilter qFilter) {
		if (qFilters == null) {
			qFilters = new ArrayList<>();
		}
		qFilters.add(qFilter);
		this.setQFilters(qFilters);
	}

	// Each filter is stored as its serialized string in a JSON list under "<key>_prop_qfilter";
	// for example, a control keyed "supplier" uses "supplier_prop_qfilter". The argument must be
	// non-null because it is iterated.
	public void setQFilters(List<QFilter> qFilters) {
		List<String> filters = new ArrayList<>(10);
		for (QFilter qFilter : qFilters) {
			filters.add(qFilter.toSerializedString());
		}
		String cacheKey = String.format("%s_%s_%s", this.getKey(), "prop", "qfilter");
		IPageCache pageCache = this.getView().getService(IPageCache.class);
		pageCache.put(cacheKey, SerializationUtils.toJsonString(filters));
		this.qFilters = qFilters;
	}

	// Reads back from the page cache only when the field is null, so a control instance rebuilt on
	// a later request recovers its filters. When neither the field nor the cache holds a value,
	// null is returned.
	public List<QFilter> getQFilters() {
		String cacheKey = String.format("%s_%s_%s", this.getKey(), "prop", "qfilter");
		IPageCache pageCache = this.getView().getService(IPageCache.class);
		if (qFilters == null && pageCache.get(cacheKey) != null) {
			List<String> filters = SerializationUtils
					.fromJsonStringToList(pageCache.get(cacheKey), String.class);
			qFilters = new ArrayList<>(10);
			for (String filter : filters) {
				qFilters.add(QFilter.fromSerializedString(filter));
			}
		}
		return qFilters;
	}

	// 需要显示的字段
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

	/**
	 * 基础资料对应的弹性域字段标识
	 * 
	 */
	@SimplePropertyAttribute
	public String getFlexKey() {
		return flexKey;
	}

	public void setFlexKey(String flexKey) {
		this.flexKey = flexKey;
	}

	/**
	 * F7之前事件
	 * @param listener
	 */
	@KSMethod
	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		// This list is read by fireBeforeF7SelectEvent, and so are the lists of sibling controls
		// that show the same field in a tiled entry view.
		if (this.beforeF7SelectListeners == null) {
			this.beforeF7SelectListeners = new ArrayList<>();
		}
		beforeF7SelectListeners.add(listener);
	}

	List<FuzzySearchsListener> fuzzzySearchListeners = new ArrayList<>();

	public void addFuzzzySearchListeners(FuzzySearchsListener fuzzySearchListener) {
		if (this.fuzzySearchListeners == null) {
			this.fuzzySearchListeners = new ArrayList<>();
		}
		fuzzzySearchListeners.add(fuzzySearchListener);
	}

	/**
	 * F7确认回调后添加事件
	 * @param listener
	 */
	@KSMethod
    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
	    // These listeners run after a value is set from the list dialog (closedCallBack), from a
	    // typed number (setItemByNumber) or from a client-sent id (setItemByIdFromClient).
	    if (this.afterF7SelectListeners == null) {
	        this.afterF7SelectListeners = new ArrayList<>();
	    }
	    afterF7SelectListeners.add(listener);
	}

	// Every consumer runs before viewDetail opens the form; any of them can cancel the event to
	// stop the form from opening.
	public void addBeforeF7ViewDetailListener(Consumer<BeforeF7ViewDetailEvent> listener) {
		beforeF7ViewDetailListeners.add(listener);
	}

	// getLookUpData passes the trimmed lookup rows to these listeners, and the rows left in the
	// event afterwards replace the data sent to the client.
	public void addBasedataFuzzySearchListener(BasedataFuzzySearchListener listener) {
		if (this.fuzzySearchListeners == null) {
			this.fuzzySearchListeners = new ArrayList<>();
		}
		fuzzySearchListeners.add(listener);
	}

	// Invoked through cellTipsClick; each listener receives the same event with the row index and
	// tip id.
	public void addTipsClickListener(CellTipsClickListener listener){
		if (cellTipsClickListeners == null) {
			cellTipsClickListeners = new ArrayList<>();
		}
		cellTipsClickListeners.add(listener);
	}

	// Consulted only by getBindingBasedataValue, and only when the bound value is an array.
	public void addBasedataEditListener(BasedataEditListener listener) {
		if (basedataEditListeners == null) {
			basedataEditListeners = new ArrayList<>();
		}
		basedataEditListeners.add(listener);
	}

	/**
	 * 快速新增之前事件
	 * @param listener
	 */
	@KSMethod
    public void addBeforeQuickAddNewListener(BeforeQuickAddNewListener listener) {
        // fireBeforeQuickAddNew calls these in order and stops once one of them cancels.
        if (beforeQuickAddNewListeners == null) {
            beforeQuickAddNewListeners = new ArrayList<>();
        }
        beforeQuickAddNewListeners.add(listener);
    }

	// Builds the lookup path "<entity name>.<primary key name>"; for example, entity "orders" with
	// key "id" looks up "orders.id".
	protected IDataEntityProperty getPrimaryKeyProp(
			EntityType mainEntityType) {
		return mainEntityType.findProperty(String.format("%s.%s",
				mainEntityType.getName(), mainEntityType.getPrimaryKey().getName()));
	}

	// Reads the base-data object bound at the given row and returns its primary key, or null when
	// the row holds no value; viewDetail relies on that null to show its hint.
	protected Object getPkId(int rowIndex) {
		IDataModel model = view.getService(IDataModel.class);
		IDataEntityProperty property = getProperty();
		DynamicObject baseObject = (DynamicObject) model.getValue(property.getName(), rowIndex);
		if (baseObject == null) {
			return null;
		}
		return baseObject.getPkValue();
	}

	// Overridable hook: getPkIds, setItemByNumber and the setItemValue methods read the model
	// through here instead of calling getModel directly.
	protected IDataModel getDataModel() {
		return getModel();
	}

	/**
	 * 触发beforeF7Select事件，在点击单据体F7基础资料字段时把当前行号传递给BeforeF7SelectEvent
	 * @return 是否继续打开F7，事件被取消时返回false
	 */
	protected boolean triggerBeforeF7(ListShowParameter para, String sourceMethod) {
		// Header fields report row 0. An entry field reports the entry's current row and gives up
		// when the entry has no rows; in that case no listener runs and no permission filter is
		// added.
		int row = 0;
		if (getProperty().getParent() instanceof EntryType) {
			row = getView().getModel().getEntryCurrentRowIndex(getProperty().getParent().getName());
			if (getView().getModel().getEntryRowCount(getProperty().getParent().getName()) == 0) {
				return false;
			}
		}

		BeforeF7SelectEvent evt = fireBeforeF7SelectEvent(para, sourceMethod, row);

		// Listener filters are appended even when the event is cancelled, and the data-permission
		// filters are added on both paths, so the parameter is complete whether or not the caller
		// goes on.
		if (evt != null) {
			for(QFilter qFilter : evt.getCustomQFilters()) {
				if (qFilter == null) {
					continue;
				}
				para.getListFilterParameter().getQFilters().add(qFilter);
			}

			if (evt.isCancel()) {
				buildDataPermissionFilter(para);
				return false;
			}
		}

		buildDataPermissionFilter(para);

		return true;
	}

	// Adds the data-permission filters built for the base entity, which depend on the parameter's
	// showUsed and showApproved flags; createAndSetListShowParameter sets both before
	// triggerBeforeF7 calls this.
	private void buildDataPermissionFilter(ListShowParameter para){
		List<QFilter> permissionFilters = FilterUtil.buildDataPermissionFilter(getBaseEntityId(),para.isShowUsed(),para.isShowApproved());
		para.getListFilterParameter().getQFilters().addAll(permissionFilters);
	}

	// Message shown when no base entity type is chosen yet; checkNullException calls this method,
	// so a subclass can change the text by overriding it.
	@SdkInternal
	protected String getItemTypeName() {
		return ResManager.loadKDString("请先选择多类别基础资料类型！",
				"BasedataEdit_0",
				BOS_FORM_METADATA,
				new Object[0]);
	}

	// Returns true after showing a hint when the base entity id is blank. If no list form config
	// exists for the entity, the exception is reported to the tracer and then thrown. It returns
	// false only when both checks pass.
	private boolean checkNullException() {
		String entityId = getBaseEntityId();
		if (StringUtils.isBlank(entityId)) {
			this.getView()
					.showTipNotification(getItemTypeName());
			return true;
		}
		FormConfig cfg = FormMetadataCache.getListFormConfig(entityId);
		if (cfg == null) {
			KDBizException e = new KDBizException(ResManager.loadKDString("当前基础资料未设计F7列表。",
					"BasedataEdit_1",
					BOS_FORM_METADATA,
					new Object[0]));
			Map<String, Object> tags = new HashMap<>(2);
			tags.put(SPAN_TAG_FIELDKEY, this.getFieldKey());
			tags.put(SPAN_TAG_BASEENTITYID, entityId);
			EntityTracer.throwException(SPAN_TYPE_BASEDATAEDIT, "checkNullException", null, e, tags);
			throw e;
		}
		return false;
	}

	// Returns null when there is no property, when the entity checks fail, or when a
	// beforeF7Select listener cancels. Mobile views skip checkNullException and build a mobile
	// parameter, which throws instead if the entity has no mobile list.
	protected ListShowParameter createAndSetListShowParameter(String sourceMethod) {
		ListShowParameter para = null;
		final BasedataProp prop = (BasedataProp) getProperty();
		if (prop != null) {
			if (getView() instanceof IMobileView) {
				para = createShowMobileListForm(prop);
			} else {
				if (checkNullException()) {
					return null;
				}
				para = createShowListForm(prop);
			}
		}
		if (para == null) {
			return null;
		}
		if (FlexEntityMetaUtils.isOutLog() && prop instanceof OrgProp) {
			String orgFunc = ((OrgProp)prop).getOrgFunc();
			String params = SerializationUtils.toJsonString(para.getCustomParams());
			log.info(String.format("BasedataEdit - createAndSetListShowParameter createShowListForm: "
					+ "prop.OrgFunc:%s, para.custemParam:%s", orgFunc, params));
		}

		// On mobile, the current header value is passed as the preselected row.
		if (getView() instanceof IMobileView) {
			para.setSelectedRows(getPkIds());
		}

		// The order matters here. The use org must be set before addFilter, because
		// getOtherFilters reads the useOrgIds that setParamUseOrgId fills. addFilter also replaces
		// the whole filter parameter, so it must run before triggerBeforeF7 and the later steps
		// append to it.
		para.setShowApproved(true);
		para.setShowUsed(is_ShowUsed);

		setParamUseOrgId(para, prop);

		setVersionControlDate(para);

		// The close callback carries this control's key, which lets the framework route the list
		// dialog's result back to closedCallBack here.
		CloseCallBack closeCallBack = new CloseCallBack();
		closeCallBack.setControlKey(getKey());
		para.setCloseCallBack(closeCallBack);

		addFilter(para);

		if (!isShowUsed()) {
			para.setF7ClickByFilter(true);
		}

		para.setShowFrequent(isShowFrequent());

		if (FlexEntityMetaUtils.isOutLog() && prop instanceof OrgProp) {
			String orgFunc = ((OrgProp)prop).getOrgFunc();
			String params = SerializationUtils.toJsonString(para.getCustomParams());
			log.info(String.format("BasedataEdit - createAndSetListShowParameter addFilter: "
					+ "prop.OrgFunc:%s, para.custemParam:%s", orgFunc, params));
		}

		if (!triggerBeforeF7(para, sourceMethod)) {
			return null;
		}

		if (FlexEntityMetaUtils.isOutLog() && prop instanceof OrgProp) {
			String orgFunc = ((OrgProp)prop).getOrgFunc();
			String params = SerializationUtils.toJsonString(para.getCustomParams());
			log.info(String.format("BasedataEdit - createAndSetListShowParameter triggerBeforeF7: "
					+ "prop.OrgFunc:%s, para.custemParam:%s", orgFunc, params));
		}

		// Set only by getLookUpData just before it calls this method, so the typed search text
		// also narrows the parameter used for the lookup query.
		if (this.getSearchFilter()!=null) {
			para.getListFilterParameter().getQFilters().add(this.getSearchFilter());
		}

		// 判断IBasedataController，过滤数据
		if (!this.f7Click) {
			BaseDataCustomControllerEvent event = new BaseDataCustomControllerEvent(this, para, BasedataControllerSourceEnum.FUZZY);
			BasedataEntityType dt = getMainEntityType();
			List<IBasedataController> controllers = BasedataHelper.createPlugin(dt.getBasedataControllersProp());
			for (IBasedataController controller : controllers) {
				controller.buildBaseDataCoreFilter(event);
			}
			if (!event.getQfilters().isEmpty()) {
				para.getListFilterParameter().getQFilters().addAll(event.getQfilters());
			}
		}

		// F7赋可用标识
		para.setHasRight(true);

		if (FlexEntityMetaUtils.isOutLog() && prop instanceof OrgProp) {
			String orgFunc = ((OrgProp)prop).getOrgFunc();
			String params = SerializationUtils.toJsonString(para.getCustomParams());
			log.info(String.format("BasedataEdit - createAndSetListShowParameter return: "
					+ "prop.OrgFunc:%s, para.custemParam:%s", orgFunc, params));
		}
		return para;
	}

	// Applies only when name-version control is enabled for the base entity and the bill defines a
	// version-control field. A Date value there is sent as a "yyyy-MM-dd" string under
	// "versioncontrol"; any other value sends nothing.
	protected void setVersionControlDate(ListShowParameter para){
		if (NameVersionService.getInstance().enableNameVersionControl(getBaseEntityId())
				&& !StringUtils.isEmpty(getModel().getDataEntityType().getVersionControl())) {
			// 控制字段不为空时需传递控制时间
			Object date = getModel().getValue(getModel().getDataEntityType().getVersionControl());
			if (date instanceof Date) {
				SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
				para.setCustomParam("versioncontrol", sf.format(date));
			}
		}
	}

	// Reads the header value without a row index, so the array holds at most one key and is empty
	// when the field is unset.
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

	// Returns null after a hint when the base entity id is null. The callback's action id
	// "_Quick_Add_New_" tells closedCallBack that the result comes from quick create, so
	// multi-value fields append the new record instead of replacing the value.
	protected BaseShowParameter createAndSetBaseShowParameter() {
		BaseShowParameter para = null;
		final IBasedataField prop = (IBasedataField) getProperty();
		if (prop != null) {
			if (getBaseEntityId() == null) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请先选择多类别基础资料类型！",
								"BasedataEdit_0",
								BOS_FORM_METADATA,
								new Object[0]));
				return null;
			}
			para = createShowForm(prop);
		}
		if (para == null) {
			return null;
		}

		CloseCallBack closeCallBack = new CloseCallBack();
		closeCallBack.setActionId("_Quick_Add_New_");
		closeCallBack.setControlKey(getKey());
		para.setCloseCallBack(closeCallBack);
		return para;
	}

	// Set to true by click. getOtherFilters and createAndSetListShowParameter skip the lookup-only
	// permission and controller filters while it is true, and among the shown methods only
	// setF7Click clears it.
	private boolean f7Click = false;
	public boolean isF7Click() {
		return f7Click;
	}
	public void setF7Click(boolean isF7Click) {
		this.f7Click = isF7Click;
	}

	/**
	 * 接口
	 */
	public void click() {
		// Marks the request as a click before building the parameter, so the click-only filter
		// rules apply, and stops when the build returns null.
		this.f7Click = true;
		ListShowParameter listShowParameter = createAndSetListShowParameter("click");
		if (listShowParameter == null) {
			return;
		}
		// The origin parameters tell the list form which bill entity, field and use org opened it;
		// the form id is converted to the form config's entity type id.
		String parentFormId = this.getView().getFormShowParameter().getFormId();
		FormConfig formConfig = FormMetadataCache.getFormConfig(parentFormId);
		parentFormId = formConfig.getEntityTypeId();
		listShowParameter.setCustomParam("originFormId", parentFormId);
		listShowParameter.setCustomParam("originFieldKey", this.getFieldKey());
		listShowParameter.setCustomParam("originUseOrg", listShowParameter.getUseOrgId());

		// On mobile, when the bill parameter of the base entity enables the mobile list F7, a
		// general mobile F7 form is built from that configuration instead of the plain list
		// parameter.
		if (getView() instanceof IMobileView) {
			if (this.getMainEntityType() != null) {
				BillParam billParam = ParameterHelper.getBillParam(this.getMainEntityType().getName());
				if (billParam.getMobileListF7Config().isEnabled()) {
					listShowParameter.setSelectedRows(this.getPkIds());
		            boolean isShowMobTreeForm = false;
		            final String billFormId = listShowParameter.getBillFormId();
		            FormConfig cfg = FormMetadataCache.getMobListFormConfig(billFormId);
		            boolean hasPlugin = false;
		            if (cfg != null) {
		                 final List<String> plugins = cfg.getPlugins();
		                 if (!plugins.isEmpty()) {
		                     hasPlugin = true;
		                 }
		            }
		            // The tree form is chosen only when three conditions hold: the list uses form
		            // "bos_moblisttabf7", the mobile list config has no plugins, and the tree
		            // option is enabled; otherwise the flat mobile list is used.
		            if ("bos_moblisttabf7".equals(listShowParameter.getFormId()) && !hasPlugin
		                    && billParam.getMobileListF7Config().isEnabledTree()) {
		                isShowMobTreeForm = true;
		            }
		            FormShowParameter createGeneralF7ShowForm = null;
		            if (isShowMobTreeForm) {
		                createGeneralF7ShowForm = CoreShowFormHelper.createMobileTreeListF7ShowForm(this.getKey(),
		                        listShowParameter, billParam.getMobileListF7Config().getPrimaryField(),
		                        billParam.getMobileListF7Config().getPageRow());
		            } else {
		                createGeneralF7ShowForm = CoreShowFormHelper.createMobileListF7ShowForm(this.getKey(), listShowParameter,
		                        billParam.getMobileListF7Config().getPrimaryField(),
		                        billParam.getMobileListF7Config().getSecondField(), billParam.getMobileListF7Config().getIconField(),
		                        billParam.getMobileListF7Config().isShowModal(),
		                        billParam.getMobileListF7Config().getPageRow());
		            }
		            // The caption falls back to the base entity's display name when the list
		            // parameter has none.
		            createGeneralF7ShowForm.setCustomParam("showFrequent", isShowFrequent());
		            if (StringUtils.isBlank(listShowParameter.getCaption())) {
		                createGeneralF7ShowForm.setCaption(this.getMainEntityType().getDisplayName().toString());
		            } else {
		                createGeneralF7ShowForm.setCaption(listShowParameter.getCaption());
		            }
		            this.view.showForm(createGeneralF7ShowForm);
				} else {
					this.view.showForm(listShowParameter);
				}
			} else {
				this.view.showForm(listShowParameter);
			}
		} else {
            // Desktop lists open with default focus, and the down key moves focus into
            // "billlistap".
            listShowParameter.setCustomParam("defaultFocus", true);
            listShowParameter.setCustomParam("downKeyFocus", "billlistap");
			this.view.showForm(listShowParameter);
		}
	}

	/**
	 * 表单快速新建
	 * 接口 quickAddNew
	 * @param text
	 */
	public void quickAddNew(String text) {
		// 存在组织字段时，缓存其值作为新建时的组织
		final IBasedataField prop = (IBasedataField) getProperty();
		// When the property names an org field, that org must already be set; its key is stored in
		// the page cache as "createOrg" for the new-record form. An empty org stops here with an
		// error.
		final String orgPropKey = prop.getOrgProp();
		if (StringUtils.isNotBlank(orgPropKey)) {
			IDataModel model = this.getModel();
			DynamicObject org = (DynamicObject) model.getValue(orgPropKey);
			if (org == null) {
				this.getView()
						.showErrorNotification(
								String.format(ResManager.loadKDString("%s未设值",
										"BasedataEdit_2",
										BOS_FORM_METADATA,
										new Object[0]), model.getProperty(orgPropKey).getDisplayName()));
				return;
			}
			IPageCache pageCache = model.getService(IPageCache.class);
			pageCache.put("createOrg", org.getPkValue().toString());
		}
                
		// The current user id is parsed as a long and checked for the add-new permission on the
		// base entity in this form's app; without it, an error naming the entity caption is shown.
		long userId = Long.parseLong(RequestContext.get().getUserId());
		String appid = this.getView().getFormShowParameter().getAppId();
		// 获取是否有新增权限
		boolean hasNewPermission = ServiceFactory.getService(PermissionService.class)
				.hasNewPermission(userId, appid, getBaseEntityId());
		
		// 判断是否有新增权限
		if(!hasNewPermission){
			// 没有权限就提示权限不足
			this.getView()
					.showErrorNotification(
							String.format(ResManager.loadKDString("无“%s”的“新增”权限，请联系管理员。",
									"BasedataEdit_3",
									BOS_FORM_METADATA,
									new Object[0]), FormMetadataCache.getFormConfig(getBaseEntityId()).getCaption().toString()));
			return;
		}

		// The show parameter can be null (for example, with a null base entity id), and the form
		// opens only if no listener cancelled and a parameter is still set afterwards, so a
		// listener may also swap or clear it.
		BaseShowParameter baseShowParameter = createAndSetBaseShowParameter();
		BeforeQuickAddNewEvent e = new BeforeQuickAddNewEvent(this, baseShowParameter);
        fireBeforeQuickAddNew(e);
        if (!e.isCancel() && e.getShowParameter() != null) {
            this.view.showForm(e.getShowParameter());
        }
	}

	// The cancel flag is checked before each listener, so listeners after the one that cancelled
	// never run; each call runs inside its own trace span.
	private void fireBeforeQuickAddNew(BeforeQuickAddNewEvent e) {
        if (this.beforeQuickAddNewListeners != null) {
            for (BeforeQuickAddNewListener listener : this.beforeQuickAddNewListeners) {
                if (e.isCancel()) {
                    return;
                }
                try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN,
                    listener.getClass().getName() + ".beforeQuickAddNew")) {
                    listener.beforeQuickAddNew(e);
                }
            }
        }
    }

	// Replaces any existing filter parameter with one built from getOtherFilters, so filters must
	// be appended only after this call.
	protected void addFilter(ListShowParameter listShowParameter) {
		listShowParameter.setListFilterParameter(new ListFilterParameter(getOtherFilters(), null));
	}

	// Returns null for a blank base entity id; otherwise the cached entity metadata is cast to
	// BasedataEntityType.
	protected BasedataEntityType getMainEntityType() {
		if (StringUtils.isBlank(this.getBaseEntityId())) {
			return null;
		}
		return (BasedataEntityType) EntityMetadataCache.getDataEntityType(this.getBaseEntityId());
	}

	// A layout id on the property takes priority over the base entity id; multi-select is enabled
	// only for entry fields whose F7MultipleSelect flag is on.
	protected ListShowParameter createShowListForm(final BasedataProp prop) {

		if (!StringUtils.isEmpty(prop.getLayoutId())) {
			return CoreShowFormHelper.createShowListForm(prop.getLayoutId(),
					this.isEntryProperty(prop) && this.isF7MultipleSelect());
		}

		return CoreShowFormHelper.createShowListForm(this.getBaseEntityId(),
				this.isEntryProperty(prop) && this.isF7MultipleSelect());

	}

	// Throws (after tracing) when the entity has no mobile list config. A config shown in
	// MainNewTabPage opens Floating; any other opens Modal at the bottom. Mobile selection is
	// always single, and a configured F7 list form id replaces the default.
	protected ListShowParameter createShowMobileListForm(final BasedataProp prop) {
		MobileListShowParameter para = new MobileListShowParameter();

		FormConfig formConfig = FormMetadataCache.getMobListFormConfig(this.getBaseEntityId());
		if (formConfig == null) {
			KDBizException e = new KDBizException(ResManager.loadKDString("无对应移动端界面，请联系管理员。",
					"BasedataEdit_4",
					BOS_FORM_METADATA,
					new Object[0]));
			Map<String, Object> tags = new HashMap<>(2);
			tags.put(SPAN_TAG_FIELDKEY, this.getFieldKey());
			tags.put(SPAN_TAG_BASEENTITYID, getBaseEntityId());
			EntityTracer.throwException(SPAN_TYPE_BASEDATAEDIT, "createShowMobileListForm", null, e, tags);
			throw e;
		}
		para.setCaption(formConfig.getCaption().toString());
		para.setLookUp(true);
		para.setBillFormId(getBaseEntityId());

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

	// Opens in ADDNEW status with the current view's show type, except that NewTabPage becomes
	// MainNewTabPage and InContainer becomes Modal; the form id comes from the entity's form
	// config.
	protected BaseShowParameter createShowForm(final IBasedataField prop) {
		BaseShowParameter para = new BaseShowParameter();
		FormConfig formConfig = FormMetadataCache.getFormConfig(this.getBaseEntityId());
		para.setBillStatus(BillOperationStatus.ADDNEW);
		ShowType showType = this.getView().getFormShowParameter().getOpenStyle().getShowType();
		para.getOpenStyle().setShowType(showType);
		if (showType == ShowType.NewTabPage) {
			para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		} else if(showType == ShowType.InContainer) {
			para.getOpenStyle().setShowType(ShowType.Modal);
		}

		String formId = formConfig.getEntityTypeId();
		if (StringUtils.isNotBlank(formId)) {
			para.setFormId(formId);
		}
		return para;
	}

	// Casts the bound property to BasedataProp, so every control using this method must be bound
	// to a base-data property.
	protected String getBaseEntityId() {
		return ((BasedataProp) this.getProperty()).getBaseEntityId();
	}

	// Header fields always write row 0. For an entry field, -1 means the entry's current row; for
	// example, with the current row at 3, setItemByNumber("A01") writes row 3. The listener event
	// still receives the rowKey as passed, including -1.
	public void setItemByNumber(String number, int rowKey) {
		ListShowParameter listShowParameter= createAndSetListShowParameter("setItemByNumber");
		if (listShowParameter == null) {
			return;
		}
		int modelRowKey = rowKey;
		if (StringUtils.isBlank(this.getEntryKey())) {
			modelRowKey = 0;
		} else {
			if (rowKey == -1) {
				IDataModel model = this.getDataModel();
				modelRowKey = model.getEntryCurrentRowIndex(this.getEntryKey());
			}
		}
		// Reuses the filters collected for the list, so a typed number resolves only among records
		// that the F7 list would show.
		setItemValueByNumber(number, modelRowKey, listShowParameter.getListFilterParameter().getQFilters());
		this.showFrequent(null);
		
		// A blank number clears the field and adds no new entry line.
		if(StringUtils.isNotBlank(number)) {
			addNewLineIfKeyField(1, rowKey);
		}
		
        AfterF7SelectEvent afterF7SelectEvent = new AfterF7SelectEvent(this, "", rowKey);
        List<String> inputTexts = new ArrayList<>();
        inputTexts.add(number);
        afterF7SelectEvent.setInputTexts(inputTexts);
        fireAfterF7SelectListeners(afterF7SelectEvent);

	}

	public void setItemByNumber(String number) {
		this.setItemByNumber(number, -1);
	}

	// After the standard binding, the flex editor for that row is rebuilt, which matters only when
	// a flex key is configured.
	@Override
	public void bindData(BindingContext bctx) {
		super.bindData(bctx);
		createFlexEditMeta(bctx.getRowIndex());
	}

	@Override
	public Object getBindingValue(BindingContext bctx) {
		Object value = super.getBindingValue(bctx);
		if (value == null) {
			return null;
		}
		return this.getBindingBasedataValue(value);
	}

	// When the property returns an array, listeners may override position 1 (the display property)
	// and position 2 (the edit-search property); blank values from the event leave the positions
	// unchanged. Non-array values pass through untouched.
	protected Object getBindingBasedataValue(Object value) {
		Object bindValue = ((BasedataProp) this.getProperty()).getBindingBasedataValue(value, this.getDisplayProp());
		if (bindValue instanceof Object[] && this.basedataEditListeners != null) {
			AfterBindingDataEvent evt = new AfterBindingDataEvent(this, value);
			for (BasedataEditListener listener : this.basedataEditListeners) {
				try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN,
						listener.getClass().getName() + ".afterBindingData")) {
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

	// All tip-click listeners receive the same event; nothing happens when none are registered.
	public void cellTipsClick(int rowIndex, String tipsId) {
		if (this.cellTipsClickListeners != null) {
			CellTipsClickEvent e = new CellTipsClickEvent(this, rowIndex, tipsId);
			for (CellTipsClickListener listener : this.cellTipsClickListeners) {
				try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN,
						listener.getClass().getName() + ".clickTips")) {
					listener.clickTips(e);
				}
			}

		}
	}

    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {

        // Only list selections are handled. An empty selection is processed only when it carries
        // the clear flag, which writes null into the field.
        if (!(e.getReturnData() instanceof ListSelectedRowCollection)) {
            return;
        }
        ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();

        if (rows == null || (rows.isEmpty() && !rows.isClearFlag())) { // rows为null || (rows为空 && 不是清空动作)则return
            return;
        }
        int rowIndex = getCurrentRowIndex();
        // For a flex field, the linked flex value is reset to 0 when a non-null value is cleared
        // or when the newly selected id differs from the current one; selecting the same record
        // keeps it.
        if (isFlex()) {
            List<Object> baseIds = getSelectBaseIds(rows);
            Object oldBaseId = null;

            DynamicObject oldBaseObject = (DynamicObject) getModel().getValue(getFieldKey(), rowIndex);
            if (oldBaseObject != null) {
                oldBaseId = oldBaseObject.getPkValue();
            }
            if (baseIds.isEmpty() && rows.isClearFlag()) { // 点击清空按钮
                if (oldBaseId != null) {
                    getModel().setValue(flexKey, 0, rowIndex);
                }
            } else {
                Object baseId = baseIds.get(0);
                if (baseId == null) {
                    return;
                }
                if (!baseId.equals(oldBaseId)) {
                    getModel().setValue(flexKey, 0, rowIndex);
                }
            }
        }


        // Single-value entry fields with at least five selected rows pause grid cell updates while
        // rows are appended; the grid is unpaused and rebound from the whole data entity after the
        // listeners have run.
        EntryGrid entryGrid = null;
        // 如果控件属于分录，且选中的基础资料达到指定值，暂停分录刷新
        if (isStopRefreshGridCell(rows)) {
            entryGrid = (EntryGrid) this.getView().getControl(this.getProperty().getParent().getName());
            entryGrid.setStopUpdateCell(true);
        }
        // The clear flag doubles as "allow empty", and the callback action id tells quick-create
        // results apart from list selections.
        modelSetValue(rows, rows.isClearFlag(), "_Quick_Add_New_".equals(e.getActionId()));
        createFlexEditMeta(rowIndex);

        AfterF7SelectEvent afterF7SelectEvent = new AfterF7SelectEvent(this, e.getActionId(), rowIndex);
        afterF7SelectEvent.setListSelectedRowCollection(rows);
        fireAfterF7SelectListeners(afterF7SelectEvent);

        // Frequent entries are pushed only for desktop views with a non-empty selection.
        if (!(this.getView() instanceof IMobileView) && !rows.isEmpty()) {
            this.showFrequent(rows);
        }
        if (entryGrid != null) {
            entryGrid.setStopUpdateCell(false);
            entryGrid.bindData(new BindingContext(this.getModel().getDataEntity()));
        }
    }

	private void fireAfterF7SelectListeners(AfterF7SelectEvent afterF7SelectEvent) {
	    if (this.afterF7SelectListeners != null) {
            for (AfterF7SelectListener listener : this.afterF7SelectListeners) {
                try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN,
                    listener.getClass().getName() + ".afterF7Select")) {
                    listener.afterF7Select(afterF7SelectEvent);
                }
            }
        }
    }

    // Sends one [primary key string, number, name] triple per selected row under the entity name;
    // nothing is sent for a null or empty selection or when frequent display is off.
    protected void showFrequent(ListSelectedRowCollection rows) {
        if (CollectionUtils.isEmpty(rows) || !isShowFrequent()) {
            return;
        }
        Map<String, Object> map = new HashMap<>(3);
        List<Object> list = new ArrayList<>(rows.size());
        map.put("type", getMainEntityType().getName());
        map.put("fieldType", "basedata");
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

	// Defaults to not allowing an empty selection to clear the field and to replace mode rather
	// than quick-create append.
	protected void modelSetValue(ListSelectedRowCollection rows) {
		this.modelSetValue(rows, false);
	}

	protected void modelSetValue(ListSelectedRowCollection rows, boolean isAllowEmptyRow) {
		this.modelSetValue(rows, isAllowEmptyRow, false);
	}

	// Suspension is paired: the rule container and property-change container are suspended before
	// the write and resumed afterwards, property changes first and rules second, so rules run once
	// over the final values.
	private void modelSetValue(ListSelectedRowCollection rows, boolean isAllowEmptyRow, boolean isQuickAddNew) {
		final IDataEntityProperty property = getProperty();
		boolean isSuspendPropChanged = false;
		RuleContainer<FormRuleExecuteContext> ruleContainer = null;
		PropChangedContainer propChangedContainer = null;
		if (isBatchFirePropChanged() && rows.size() >= STOP_REFRESH_GRID_ROW_SIZE) {
			isSuspendPropChanged = true;
			ruleContainer = this.getView().getService(RuleContainer.class);
			ruleContainer.suspend(rows.size());
			propChangedContainer = this.getModel().getService(PropChangedContainer.class);
			propChangedContainer.suspend();
		}
		if (isEntryProperty(property)) {
			modelSetEntryValue(rows, isAllowEmptyRow, isQuickAddNew);
		} else {
			modelSetHeadValue(rows, isAllowEmptyRow, isQuickAddNew);
		}
		if (isSuspendPropChanged) {
			propChangedContainer.resume();
			ruleContainer.resume(new FormRuleExecuteContext(this.getView()));
		}
	}

	// An empty selection clears the field only when allowed. A multi-value field takes all
	// selected keys; a single-value field takes only the first row's key.
	private void modelSetHeadValue(ListSelectedRowCollection rows, boolean isAllowEmptyRow, boolean isQuickAddNew) {
		IDataModel model = view.getService(IDataModel.class);
		IDataEntityProperty property = getProperty();

		if (rows.isEmpty()) {// 选择的行空
			if (isAllowEmptyRow) { // 允许清空
				model.setValue(getFieldKey(), null);
			}
			return;
		}
		// 非分录属性，分录属性需要额外处理
		if (property instanceof MulBasedataProp) {
			// Quick create appends to the existing references; for example, existing ids [1, 2]
			// plus a new record 3 give [1, 2, 3]. A normal selection replaces the whole set.
			if (isQuickAddNew) {
				DynamicObjectCollection dynamicObjColl = (DynamicObjectCollection) getProperty()
						.getValue(model.getDataEntity());
				int initSize = dynamicObjColl.size() + rows.size();
				List pkValues = new ArrayList<>(initSize);
				if (dynamicObjColl.size() > 0) {
					for (DynamicObject dynamicObject : dynamicObjColl) {
						pkValues.add(dynamicObject.get(((MulBasedataProp) property).getRefIdProp()));
					}
				}
				for (int i = 0; i < rows.size(); i++) {
					pkValues.add(rows.get(i).getPrimaryKeyValue());
				}
				model.setValue(getFieldKey(), pkValues.toArray());
			} else {
				Object[] pkValues = new Object[rows.size()];
				for (int i = 0; i < rows.size(); i++) {
					pkValues[i] = rows.get(i).getPrimaryKeyValue();
				}
				model.setValue(getFieldKey(), pkValues);
			}
		} else {
			Object value = null;
			if (!rows.isEmpty()) {
				value = rows.get(0).getPrimaryKeyValue();
			}
			model.setValue(getFieldKey(), value);
		}
	}

	// Writes into the entry's current row and, for a single-value field with several selections,
	// into rows appended after it.
	private void modelSetEntryValue(ListSelectedRowCollection rows, boolean isAllowEmptyRow,
			boolean isQuickAddNew) {
		IDataModel model = view.getService(IDataModel.class);
		IDataEntityProperty property = getProperty();

		int rowIndex = model.getEntryCurrentRowIndex(property.getParent().getName());

		if (rows.isEmpty()) {// 选择的行空
			if (isAllowEmptyRow) { // 允许清空
				model.setValue(property.getName(), null, rowIndex);
			}
			return;
		}

		// A missing row entity means the current index is out of range; the case is logged and
		// nothing is written.
		Object entryRow = model.getEntryRowEntity(property.getParent().getName(), rowIndex);
		if (entryRow == null) {
			log.info(
					String.format("model.dataEntity is null; "
							+ "Index out of bounds: parent entry: %s, prop: %s, rowIndex: %s",
							property.getParent().getName(),
							property.getName(),
							rowIndex));
			return;
		}

		if (property instanceof MulBasedataProp) {
			if (isQuickAddNew) {
				DynamicObject rowEntity = model.getEntryRowEntity(getProperty().getParent().getName(), rowIndex);
				DynamicObjectCollection dynamicObjColl = (DynamicObjectCollection) getProperty().getValue(rowEntity);
				int initSize = dynamicObjColl.size() + rows.size();
				List pkValues = new ArrayList<>(initSize);
				if (dynamicObjColl.size() > 0) {
					for (DynamicObject dynamicObject : dynamicObjColl) {
						pkValues.add(dynamicObject.get(((MulBasedataProp) property).getRefIdProp()));
					}
				}
				for (int i = 0; i < rows.size(); i++) {
					pkValues.add(rows.get(i).getPrimaryKeyValue());
				}
				model.setValue(getFieldKey(), pkValues.toArray());
			} else {
				Object[] ids = new Object[rows.size()];
				for (int i = 0; i < rows.size(); i++) {
					ids[i] = rows.get(i).getPrimaryKeyValue();
				}
				model.setValue(property.getName(), ids, rowIndex);
			}
		} else if (property instanceof BasedataProp) {
			// With more than one selected row, the full data entity is loaded before rows are
			// appended.
			if (rows.size() > 1) {
				getModel().getDataEntity(true);// 触发数据包的加载
			}
			// References are loaded in one batch; any id the batch does not return is written as
			// the raw key instead.
			Map<Object, DynamicObject> bdObjs = loadReferenceDataBatch((BasedataProp) property, rows, rowIndex);
			// In tree entries, rows.size() - 1 rows are appended after the current row, and
			// getEntryNextRows gives the target indexes; for example, three selections at row 4
			// add two rows and fill all three in order, without batch fill.
			if (property.getParent() instanceof ITreeEntryType) {
				// 树形单据体，不需要批量填充和填充值拷贝
				String entryKey = property.getParent().getName();
				if (rows.size() > 1) {
					model.appendEntryRow(entryKey, rowIndex, rows.size() - 1);
				}
				int[] rowIndexs = model.getEntryNextRows(entryKey, rowIndex, true);
				int i = 0;
				for (ListSelectedRow row : rows) {
					Object id = row.getPrimaryKeyValue();
					DynamicObject bdObj = bdObjs.get(id);
					Object value = bdObj != null ? bdObj : id;
					model.setValue(property.getName(), value, rowIndexs[i++]);
				}
			} else {
				// 非树形单据体，填充值拷贝和组合
				int rowCount = model.getEntryRowCount(property.getParent().getName());
				if (rows.size() > 1) {
					model.appendEntryRow(property.getParent().getName(), rowIndex, rows.size() - 1);
				}
				// 单选时，按需批量填充其它行的空值
				if (!isF7MultipleSelect()) {
					DynamicObject bdObj = bdObjs.get(rows.get(0).getPrimaryKeyValue());
					Object value = bdObj != null ? bdObj : rows.get(0).getPrimaryKeyValue();
					model.setValue(property.getName(), value, rowIndex);
					if (isF7BatchFill()) {
						batchFill(rowIndex, rowCount, property.getName(), value);
					}
				} else {
					// With multi-select, values go into consecutive rows; for example, three
					// selections at row 2 fill rows 2, 3 and 4, where rows 3 and 4 are the ones
					// just appended.
					for (ListSelectedRow row : rows) {
						DynamicObject bdObj = bdObjs.get(row.getPrimaryKeyValue());
						Object value = bdObj != null ? bdObj : row.getPrimaryKeyValue();
						model.setValue(property.getName(), value, rowIndex++);
					}
				}
			}
		} else {
			// Any property other than a base-data or multi-base-data type is rejected, after the
			// error is reported to the tracer.
			KDException e = new KDException(BosErrorCode.bOS, new Object[] { String.format(
					ResManager.loadKDString("属性类型%s必须是基础资料类型",
							"BasedataEdit_5",
							BOS_FORM_METADATA,
							new Object[0]),
					property.getPropertyType().getName()) });
			Map<String, Object> tags = new HashMap<>(2);
			tags.put(SPAN_TAG_FIELDKEY, this.getFieldKey());
			tags.put("property", property);
			EntityTracer.throwException(SPAN_TYPE_BASEDATAEDIT, "modelSetEntryValue", null, e, tags);
			throw e;
		}
		// Passes the selection count and current row to addNewLineIfKeyField.
		if (!rows.isEmpty() || rows.isEmpty() && isAllowEmptyRow) {
			addNewLineIfKeyField(rows.size(), this.getCurrentRowIndex());
		}

	}

	// Primary keys are collected in a set, so duplicate selections load the referenced record
	// once; the reference type comes from the current entry row.
	private Map<Object, DynamicObject> loadReferenceDataBatch(BasedataProp property,
			ListSelectedRowCollection listSelectedRows, int rowIndex) {
		IDataModel model = this.view.getModel();
		DynamicObject row = model.getEntryRowEntity(property.getParent().getName(), rowIndex);
		DynamicObjectType bdType = property.getComplexType(row);
		Set<Object> bdIds = new HashSet<>();
		for (ListSelectedRow listSelectedRow : listSelectedRows) {
			bdIds.add(listSelectedRow.getPrimaryKeyValue());
		}
		return model.loadReferenceDataBatch(bdType, bdIds.toArray());
	}

	// Fills every row other than rowIndex whose value is null; for example, rowIndex 1 with four
	// rows where rows 0 and 3 are empty fills rows 0 and 3.
	private void batchFill(int rowIndex, int rows, String fieldKey, Object value) {
		IDataModel model = this.getModel();
		for (int i = 0; i < rows; i++) {
			if (model.getValue(fieldKey, i) == null && i != rowIndex) {
				model.setValue(fieldKey, value, i);
			}
		}
	}

	/**
	 * 分录属性，并且是单选，选中数量达到某个值时，暂停分录的刷新
	 * @param rows 选中的基础资料行
	 */
	private boolean isStopRefreshGridCell(ListSelectedRowCollection rows) {
		if (rows == null || rows.isEmpty()) {
			return false;
		}
		if (!isEntryProperty(getProperty())) {
			return false;
		}
		if (getProperty() instanceof MulBasedataProp) {
			return false;
		}
		return rows.size() >= STOP_REFRESH_GRID_ROW_SIZE;
	}

	protected boolean isEntryProperty(IDataEntityProperty property) {
		return property.getParent() instanceof EntryType;
	}

	// Returns -1 for header fields, which callers pass on as the row index; entry fields get the
	// entry's current row.
	private int getCurrentRowIndex() {
		int rowIndex = -1;
		if (isEntryProperty(getProperty())) {
			rowIndex = getModel().getEntryCurrentRowIndex(getProperty().getParent().getName());
		}
		return rowIndex;
	}


	/**
	 * 查看更多，从客户端调用
	 * @param searchValue
	 */
	public void showMore(String searchValue) {
		// Opens the full list with the typed text. A beforeF7Select listener is registered to pass
		// the search value and search fields; a blank text sends an empty value map.
		BasedataEntityType dt = this.getMainEntityType();
		if (dt == null) {
			return;
		}

		FuzzySearch setting = loadLookUpSettingWithPlugin(dt);
		Map<String, List<Object>> searchValueMap = new HashMap<>();
		List<Object> valueList = new ArrayList<>();
		if (!StringUtils.isBlank(searchValue)) {
			valueList.add(searchValue);
			searchValueMap.put("quanbu_id_6ab82085_7ef3_4a6d_9ad9_b02e54bfb06f", valueList);
		}

		this.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			// 自定义F7列表selector参数
			beforeF7SelectEvent.getFormShowParameter().setCustomParam("searchValueMap", searchValueMap);
			// 自定义查找字段
			beforeF7SelectEvent.getFormShowParameter().setCustomParam("searchFields", setting.getSearchFields());
		});

		this.click();
	}

	/**
	 * 获取模糊查询的下拉列表数据
	 */
	public void getLookUpList(List<Object> args) {

		// Stops quietly when the entity checks fail or when args is null; without metadata, an
		// empty map is still sent so the client gets a reply.
		if (checkNullException()) {
			return;
		}

		if (args != null) {
			BasedataEntityType dt = this.getMainEntityType();
			if (dt == null) {
				lookUpListInvoke(new HashMap<>());
				return;
			}
			lookUpListInvoke(getLookUpData(args, dt));
		}
	}

	private Map<String, Object> getLookUpData(List<Object> args, BasedataEntityType dt) {

		// Position 1 of args holds the search text; the whole args list is echoed back to the
		// client.
		String searchKey = (String) args.get(1);
		int start = 1;
		int top;
		FuzzySearch setting = loadLookUpSettingWithPlugin(dt);
		if (displayStyle == 0) {
			top = setting.getPageSize();
		} else {
			top = 50;
		}
		
		// Duplicate column ids in the combo list are queried once.
		List<String> showFields = setting.getComboListFields().stream()
				.map(ShowColumn::getId)
				.distinct()
				.collect(Collectors.toList());
		Map<String, Integer> fieldsIndexMap = new HashMap<>();
		getFieldIndexMap(dt, showFields, fieldsIndexMap);
		String fullSearchKey = searchKey.trim();
		List<String> searchFields = setting.getSearchFields();
		// The search filter must be set before createAndSetListShowParameter, which appends it to
		// the list filters used by the query.
		searchFilter = BaseDataSearchHelper.getSearchFilter(fullSearchKey, searchFields, dt.getName());

		ListShowParameter para = createAndSetListShowParameter("getLookUpList");
		QueryLookUpdataParameter queryLookUpdataParameter = new QueryLookUpdataParameter(dt, searchFields,
				showFields, fullSearchKey, 0, top, fieldsIndexMap);
		queryLookUpdataParameter.setPara(para);
		queryLookUpdataParameter.setDefaultSort(setting.isDefaultSort());
		BaseDataSearchHelper baseDataSearchHelper = new BaseDataSearchHelper(queryLookUpdataParameter);

		// Multi-value edits also exclude records whose number is empty; the filter lands on the
		// same parameter that the query helper holds.
		if (this instanceof MulBasedataEdit && para != null && para.getListFilterParameter() != null) {
			addNumberNotNullFilter(dt, para);
		}

		List<Object> allData = baseDataSearchHelper.queryLookUpdata();

		List<Object> queryData = new ArrayList<>();
		boolean hasNext = false;
		// At most top rows are kept, and hasNext is true when the query returned at least top
		// rows; for example, top 10 with 10 results sets hasNext, while 7 results lower top to 7
		// and leave it false.
		if (!allData.isEmpty()) {
			if (allData.size() < top) {
				top = allData.size();
			} else {
				hasNext = true;
			}
			for (int i = start - 1; i < top; i++) {
				queryData.add(allData.get(i));
			}
		}

		if (this.fuzzySearchListeners != null) {
			BasedataFuzzySearchEvent evt = new BasedataFuzzySearchEvent(this, queryData);
			for (BasedataFuzzySearchListener listener : this.fuzzySearchListeners) {
				try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN,
						listener.getClass().getName() + ".handleData")) {
					listener.handleData(evt);
				}
			}
			queryData = evt.getQueryData();
		}

		// A desensitized field replaces position i of each row list, where i is the field's index
		// in the combo list, so the rows are expected to follow the combo-list column order.
		if (getModel() != null && !queryData.isEmpty()) {
			for (int i = 0; i < setting.getComboListFields().size(); i++) {
				ShowColumn showColumn = setting.getComboListFields().get(i);
				String field = showColumn.getId();
				if (!StringUtils.isEmpty(field) && PrivacyCenterUtils.isDesensitizeField(
						dt.findProperty(field), Lang.get().toString(), "FORM", getModel().getDataEntity())) {
					for (Object obj : queryData) {
						if (obj instanceof List) {
							List list = (List) obj;
							list.set(i, PrivacyCenterUtils.getDesensitizeValue(dt.findProperty(field), Lang.get().toString(),
									"FORM", getModel().getDataEntity(), list.get(i)));
						}
					}
				}
			}
		}

		// Payload keys: "columns" for the headers, "data" for the rows, "next" for more pages, "k"
		// for the control key, "size" for the page size and "args" for the request;
		// lookUpListInvoke adds the row index "r".
		Map<String, Object> data = new HashMap<>();
		data.put("columns", createShowColumns(setting, fieldsIndexMap));
		data.put("data", queryData);
		data.put("next", hasNext);
		data.put("k", this.key);
		data.put("size", setting.getPageSize());
		data.put("args", args);
		return data;
	}

	/**
	 * 添加编码不为空的过滤条件
	 *
	 */
	private void addNumberNotNullFilter(BasedataEntityType dt, ListShowParameter para) {
		// For base data whose master id type is 2, the number is read through the master property,
		// giving a path such as "masterid.number"; otherwise the entity's own number property is
		// used. No filter is added when neither yields a name.
		String number = null;

		if (StringUtils.isNotBlank(dt.getMasteridPropName()) && dt.getMasteridType() == 2) {
			IDataEntityProperty masteridProp = dt.findProperty(dt.getMasteridPropName());
			if (masteridProp instanceof MasterBasedataProp) {
				RefEntityType masterType = (RefEntityType) ((MasterBasedataProp) masteridProp).getComplexType();
				// 代理基础资料
				if (StringUtils.isNotBlank(masterType.getNumberProperty())) {
					number = String.format("%s.%s", dt.getMasteridPropName(), masterType.getNumberProperty());
				}
			}
		} else {
			number = dt.getNumberProperty();
		}

		if (StringUtils.isBlank(number)) {
			return;
		}

		para.getListFilterParameter().getQFilters().add(new QFilter(number, "!=", ""));
	}

	// Columns with a mapped index are placed at that index, and one blank column is inserted when
	// the running index is one behind. For example, a map {a:0, b:2} with combo [a, b] gives [a,
	// blank, b]; unmapped columns are appended in order.
	private List<ShowColumn> createShowColumns(FuzzySearch setting, Map<String, Integer> fieldsIndexMap) {
		int index = 0;
		List<ShowColumn> showColumns = new ArrayList<>();
		for (ShowColumn showColumn : setting.getComboListFields()) {
			if (fieldsIndexMap.containsKey(showColumn.getId())) {
				Integer i = fieldsIndexMap.get(showColumn.getId());
				if (i == index) {
					showColumns.add(fieldsIndexMap.get(showColumn.getId()), showColumn);
				} else {
					showColumns.add(new ShowColumn());
					index++;
					if (i == index) {
						showColumns.add(fieldsIndexMap.get(showColumn.getId()), showColumn);
					}
				}
			} else {
				showColumns.add(showColumn);
			}
			index++;
		}
		return showColumns;
	}

	private QFilter searchFilter = null;

	// Holds the filter from the latest getLookUpData call, and createAndSetListShowParameter
	// appends it whenever it is set.
	public QFilter getSearchFilter() {
		return searchFilter;
	}

	// Adds the query position of each shown field to the caller's map.
	protected void getFieldIndexMap(BasedataEntityType basedataEntityType, List<String> showFields,
			Map<String, Integer> fieldsIndexMap) {
		getMainEntityType();
		fieldsIndexMap.putAll(BaseDataSearchHelper.getFieldsIndexMap(basedataEntityType, showFields));
	}

	// 将下拉列表数据发送到客户端
	protected void lookUpListInvoke(Map<String, Object> data) {
		// Entry fields send the reply to the entry control, or to the entry key when no control
		// key is set, with the current row in "r"; header fields send it to their own key with "r"
		// set to 0.
		if (this.getProperty().getParent() instanceof EntryType) {
			int rowIndex = this.getCurrentRowIndex();
			data.put("r", rowIndex);
			final String ctlKey = StringUtils.isBlank(this.getEntryControlKey()) ? this.getEntryKey() : this.getEntryControlKey();
			clientViewProxy.invokeControlMethod(ctlKey, "setLookUpListValue", data);
		}
		// 非分录
		else {
			data.put("r", 0);
			clientViewProxy.invokeControlMethod(key, "setLookUpListValue", data);
		}
	}

	// The columns added by the remote service are appended after the cached setting is read, so
	// they are applied to a fresh copy on each call and never stored in the cache.
	private FuzzySearch loadLookUpSettingWithPlugin(BasedataEntityType refBDType) {
		FuzzySearch fuzzySearch = loadLookUpSetting(refBDType);
		AddFuzzySearchEvent addFuzzySearchEvent = (AddFuzzySearchEvent) invokeBOSService(refBDType.getAppId(),
				BaseDataControllerService.class.getSimpleName(), "addFuzzySearchField", refBDType.getName());
		List<ShowColumn> showColumns = addFuzzySearchEvent.getShowColumns();
		for (ShowColumn showColumn : showColumns) {
			int comboListIndex = fuzzySearch.getComboListFields().size();
			ParameterHelper.addItem(fuzzySearch, showColumn.getId(), showColumn.getCaption(), showColumn.getWidth(),
					-1, comboListIndex, true);
		}
		setComboFieldCaption(refBDType, fuzzySearch);
		return fuzzySearch;
	}

    // Settings are cached per page under "searchSetting" plus the entity name, so the first lookup
    // loads them and later ones deserialize the cached JSON.
    protected FuzzySearch loadLookUpSetting(BasedataEntityType refBDType) {
        // 缓存搜索设置
        FuzzySearch setting = null;
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        String cachedKey = "searchSetting" + refBDType.getName();
        String search = pageCache.get(cachedKey);
        if (search == null) {
            setting = BaseDataSearchHelper.loadLookUpSetting(refBDType);
            pageCache.put(cachedKey, SerializationUtils.toJsonString(setting));
        } else {
            setting = SerializationUtils.fromJsonString(search, FuzzySearch.class);
        }
        return setting;
    }

    protected void setComboFieldCaption(BasedataEntityType refBDType, FuzzySearch setting) {
    	BaseDataSearchHelper.setComboFieldCaption(refBDType, setting);
	}

	// Builds a default setting with the number and name columns, 156 wide each; the name column is
	// skipped when it is the same property as the number.
	@SuppressWarnings("unused")
	protected FuzzySearch buildDefLookUpSetting(BasedataEntityType refBDType) {

		FuzzySearch setting = new FuzzySearch();
		final String number = refBDType.getNumberProperty();
		final String name = refBDType.getNameProperty();
		if (StringUtils.isNotBlank(number)) {
			ParameterHelper.addItem(setting, number,
					refBDType.findProperty(number).getDisplayName().toString(), 156.0F, true);
		}
		if (StringUtils.isNotBlank(name) && !name.equals(number)) {
			ParameterHelper.addItem(setting, name,
					refBDType.findProperty(name).getDisplayName().toString(), 156.0F, true);
		}
		return setting;
	}

	/**
	 * 接口
	 */
	public void setItemByIdFromClient(List<Object> args) {
		// Position 0 of args holds the primary key sent by the client; a blank key or a failed
		// parameter build stops before anything is written.
		if (args == null || StringUtils.isBlank(args.get(0))) {
			return;
		}
		ListShowParameter listShowParameter = createAndSetListShowParameter("setItemByIdFromClient");
		if (listShowParameter == null) {
			return;
		}
		Object pk = args.get(0);

		IDataModel model = this.getDataModel();
		int index = getCurrentRowIndex();

		if (isFlex()) {
			Object oldBaseId = null;

			DynamicObject oldBaseObject = (DynamicObject) this.getModel().getValue(this.getFieldKey(), index);
			if (oldBaseObject != null) {
				oldBaseId = oldBaseObject.getPkValue();
			}
			// The flex value is reset unless both the old and new keys are non-null and equal as
			// strings.
			if (pk == null || oldBaseId == null || !(pk.toString().equals(oldBaseId.toString()))) {
				getModel().setValue(flexKey, 0, index);
			}
		}

		// For a single-select entry field with batch fill, empty rows are filled with the raw key
		// before the current row itself is set.
		if (this.isF7BatchFill() && this.isEntryProperty(prop) && !this.isF7MultipleSelect()) {
			int rows = model.getEntryRowCount(this.getEntryKey());
			batchFill(index, rows, this.getFieldKey(), pk);
		}

		// Uses the list filters, so the id is accepted only within the records the F7 list would
		// show, then rebuilds the flex editor and returns args to the view.
		setItemValueByID(pk, index, listShowParameter.getListFilterParameter().getQFilters());
		createFlexEditMeta(index);
		getView().setReturnData(args);

		// Pushes one frequent entry built from the value just set; if the value did not resolve to
		// a record, showFrequent is called with null.
		if (isShowFrequent()) {
			Object baseData = getDataModel().getValue(this.getFieldKey(), index);
			if (baseData instanceof DynamicObject) {

				final String numberKey = ((BasedataEntityType)((DynamicObject)baseData).getDataEntityType()).getNumberProperty();
				final String nameKey = ((BasedataEntityType)((DynamicObject)baseData).getDataEntityType()).getNameProperty();

				Map<String, Object> map = new HashMap<>(3);
				map.put("type", this.getMainEntityType().getName());
				map.put("fieldType", "basedata");
				List<Object> list = new ArrayList<>();
				map.put("data", list);
				List<Object> vals = new ArrayList<>();
				if (pk != null) {
					vals.add(pk.toString());
				}
				vals.add(((DynamicObject)baseData).get(numberKey));
				vals.add(((DynamicObject)baseData).getString(nameKey));
				list.add(vals);
				clientViewProxy.setFieldProperty(getKey(), "frequent", map);
            } else {
				showFrequent(null);
			}
		}
		
		// Only a non-blank key can add a new entry line.
		if(StringUtils.isNotBlank(args.get(0))) {
			addNewLineIfKeyField(1, this.getCurrentRowIndex());
		}
		
        // The event row is the current entry row, 0 for a header field.
        AfterF7SelectEvent afterF7SelectEvent = new AfterF7SelectEvent(this, "", this.isEntryProperty(prop) ? index : 0);
        List<Object> inputValues = new ArrayList<>();
        inputValues.add(args.get(0));
        afterF7SelectEvent.setInputValues(inputValues);
        fireAfterF7SelectListeners(afterF7SelectEvent);

	}

	// Locked fields reject the write with an exception that names the field, before the model is
	// touched.
	protected void setItemValueByID(Object pk, int index, List<QFilter> baseQFilters) {
		if (!checkEditFieldStatus()) {
			throw new KDBizException(BosErrorCode.variableNotValid, new Object[]{String.format(
					ResManager.loadKDString("无法修改锁定字段%s的值。",
							"BasedataEdit_6",
							BOS_FORM_METADATA,
							new Object[0]),
					getDisplayName()) });
		}
		getDataModel().setItemValueByID(this.getFieldKey(), pk, index, baseQFilters);
	}

	// Same lock check as setItemValueByID, then the model resolves the number within the given
	// filters.
	protected void setItemValueByNumber(String number, int rowKey, List<QFilter> baseQFilters) {
		if (!checkEditFieldStatus()) {
			throw new KDBizException(BosErrorCode.variableNotValid, new Object[]{String.format(
					ResManager.loadKDString("无法修改锁定字段%s的值。",
							"BasedataEdit_6",
							BOS_FORM_METADATA,
							new Object[0]),
					getDisplayName()) });
		}
		this.getDataModel().setItemValueByNumber(this.getFieldKey(), number, rowKey, baseQFilters);
	}

	private boolean isFlex() {
		return StringUtils.isNotEmpty(flexKey);
	}

    // A trace span is created only in realtime tracing and is closed in the finally block, even
    // when the flex editor fails.
    private void createFlexEditMeta(int index) {
        if (!isFlex()) {
            return;
        }

        EntityTraceSpan span = null;
        try {
            if (EntityTracer.isRealtime()) {
                span = EntityTracer.create(this.getClass().getSimpleName(), "createFlexEditMeta",
                        EntityTraceHint.getHintDisLinkAPM());
            }

            final FlexEdit flexEdit = (FlexEdit) view.getControl(flexKey);
            final DynamicObject baseData = (DynamicObject) getModel()
                    .getValue(getFieldKey(), index);
            flexEdit.createFlexEdit(baseData, index);
        } finally {
            if (span != null) {
                span.close();
            }
        }
    }

	@SuppressWarnings("unused")
	private long getBaseDataControlOrgId(IBasedataField basedataField ) {
		MainEntityType billEntityType = this.getModel().getDataEntityType();
		// 控制组织
		String controlOrgProp = basedataField.getOrgProp();
		String mainOrgProp = billEntityType.getMainOrg();
		if (StringUtils.isBlank(controlOrgProp)) {
			controlOrgProp = mainOrgProp;
		}
		if (StringUtils.isNotBlank(controlOrgProp)) {
			DynamicObject mainOrgObj = (DynamicObject) this.getModel().getValue(controlOrgProp);
			if (mainOrgObj != null && mainOrgObj.getPkValue() != null) {
				return (Long) mainOrgObj.getPkValue();
			}
		}
		return -1;
	}

	protected List<QFilter> getOtherFilters() {
		// Builds the list filters in order: cached custom filters, base-data property filters,
		// then the permission filters for lookups and the per-field data rule.
		List<QFilter> filters = new ArrayList<>();
		// 自定义过滤条件
		if (this.getQFilters() != null) {
			filters.addAll(this.getQFilters());
		}

		String appId = getView().getFormShowParameter().getAppId();

		// 基础资料字段过滤条件
		filters.addAll(FilterUtil.buildBaseDataPropertyQFilters(this.getModel(), this.getBaseEntityId(),
				(IBasedataField) this.getProperty(), appId, getView().getFormShowParameter().getPermissionItemId()));
		
		// 用户权限过滤条件
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		long userId = Long.parseLong(RequestContext.get().getUserId());
		// The data-permission filter with org, marked as a lookup and merged with the form's
		// custom params, plus the special data-permission filters, is added only on paths other
		// than click.
		if (!this.f7Click) {
			ITimeService timeService = getView().getService(ITimeService.class);
			IUserService userService = getView().getService(IUserService.class);
			String entityNumber = this.getMainEntityType().getName();
			ICorePermissionService permissionService = ServiceFactory.getService(ICorePermissionService.class);
			Map<String, Object> ruleParams = new HashMap<>();
			ruleParams.put("isLookUp", true);
			ruleParams.putAll(customParams);
			filters.add(permissionService.getDataPermWithOrg(userId, appId, entityNumber, ruleParams));
			filters.addAll(FilterUtil.buildSpecialDataPermFilter(timeService, userService, appId, entityNumber));
		}

		// 基础资料字段的数据规则
		FormShowParameter showParameter = getView().getFormShowParameter();
		String entityNum = showParameter.getFormConfig().getEntityTypeId();
		// Without an entity type id on the form config, the per-field data rule is skipped.
		if (entityNum == null) {
			return filters;
		}

		Map<String, Object> ruleForBdParam = new HashMap<>(16);
		if (this instanceof ItemClassEdit) {
			ruleForBdParam.put("itemClassType", this.getBaseEntityId());
		}
		// 添加自定义参数
		ruleForBdParam.putAll(customParams);

		IDataEntityType dataEntityType = getModel().getDataEntityType();
		PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
		// The data rule receives the use org ids collected by setParamUseOrgId, which
		// createAndSetListShowParameter calls before addFilter.
		QFilter qfilter = permissionService.getDataRuleForBdProp(userId, appId, dataEntityType, this.getFieldKey(),
				getView().getFormShowParameter().getPermissionItemId(), useOrgIds, ruleForBdParam);
		if (qfilter != null) {
			filters.add(qfilter);
		}

		return filters;
	}

	@Deprecated
	public void getF7ComboList() {
		BasedataEntityType dt = this.getMainEntityType();
		String entityName = dt.getName();
		String pk = dt.getPrimaryKey().getName();
		String numberProp = dt.getNumberProperty();
		String nameProp = dt.getNameProperty();
		String fields = numberProp + "," + nameProp + "," + pk;
		int start = 1;
		int top = 20;
		ListShowParameter listShowParameter = createAndSetListShowParameter("f7combolist");
		if (listShowParameter == null) {
			return;
		}

		List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();

		ORM orm = ORM.create();

		DataSet ds = orm.queryDataSet(this.getClass().getName(), entityName, fields,
				filters.toArray(new QFilter[0]), pk, top);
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
		if (this.getProperty().getParent() instanceof EntryType) {
			String entryKey = getEntryKey();
			rowIndex = getModel().getEntryCurrentRowIndex(entryKey);
			data.put("r", rowIndex);

			clientViewProxy.invokeControlMethod(entryKey, "setF7ComboListValue", data);
		} else {
			data.put("r", rowIndex);

			clientViewProxy.invokeControlMethod(key, "setF7ComboListValue", data);
		}
	}

	// Collects the primary keys in selection order.
	private List<Object> getSelectBaseIds(ListSelectedRowCollection rows) {
		List<Object> baseIds = new ArrayList<>();
		for (ListSelectedRow row : rows) {
            baseIds.add(row.getPrimaryKeyValue());
        }
		return baseIds;
	 }

	/**
	 * view基础资料实体
	 * @param param
	 */
	public void viewDetail(Map<String, Object> param) {
		// rowKey must be present in param as an Integer; a row without a value shows a hint
		// instead of opening a form.
		int rowKey = (Integer) param.get("rowKey");
		Object pkObject = this.getPkId(rowKey);
		if (pkObject == null) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请先输入基础资料！",
							"BasedataEdit_7",
							BOS_FORM_METADATA,
							new Object[0]));
			return;
		}

		// Every consumer runs before the cancel flag is checked.
		BeforeF7ViewDetailEvent beforeF7ViewDetailEvent = new BeforeF7ViewDetailEvent(this, rowKey, pkObject);
		for (Consumer<BeforeF7ViewDetailEvent> consumer : this.beforeF7ViewDetailListeners) {
			try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN, consumer.getClass().getName() + ".accept")) {
				consumer.accept(beforeF7ViewDetailEvent);
			}
		}
		if (beforeF7ViewDetailEvent.isCancel()) {
			return;
		}

		FormShowParameter parameter;
		if (getView() instanceof IMobileListView) {
			parameter = new MobileBillShowParameter();
		} else {
			parameter = new BaseShowParameter();
		}

		setParamUseOrgId(parameter, (BasedataProp) this.getProperty());

		// 打开指定基础资料的动态表单
		String baseEntityId = this.getBaseEntityId();
		Object source = beforeF7ViewDetailEvent.getSource();
		// 如果是分录则从分录中取
		if (source instanceof ItemClassEdit && rowKey != -1) {
			baseEntityId = ((ItemClassEdit) source).getBaseEntityId(rowKey);
		}
		// 判断行政组织字段
		if (source instanceof OrgEdit) {
			OrgProp prop = (OrgProp) ((OrgEdit) source).getProperty();
			if ("01".equals(prop.getOrgFunc())) {
				baseEntityId = "bos_adminorg";
			}
		}

		final String objId = String.valueOf(pkObject);

		// Detail pages get the id page id plus key; for example, page "p1" and key 100 give
		// "p1100". If that view already exists, its tab in the main page's "_submaintab_" is
		// activated instead of opening a second one.
		final String pageId = this.getView().getPageId();
		IFormView view = this.getView().getView(pageId + objId);
		if (Objects.nonNull(view)) {
			String mainPageId = this.getView().getFormShowParameter().getCustomParam("mainPageId");
			if (StringUtils.isBlank(mainPageId)) {
				mainPageId = this.getView().getFormShowParameter().getParentPageId();
			}
			IFormView viewNoPlugin = this.getView().getViewNoPlugin(mainPageId);
			Tab tab = (Tab) viewNoPlugin.getControl("_submaintab_");
			if (tab != null) {
				tab.activeTab(pageId + objId);
				this.getView().sendFormAction(viewNoPlugin);
				return;
			}
		}

		// The detail form opens in view status, with the entity's view show type; non-modal forms
		// target "tabap".
		FormConfig formConfig = FormMetadataCache.getFormConfig(baseEntityId);
		LocaleString caption = formConfig.getCaption();
		parameter.setParentFormId(this.view.getFormShowParameter().getParentFormId());
		((BillShowParameter)parameter).setStatus(OperationStatus.VIEW);

		parameter.getOpenStyle().setShowType(formConfig.getViewShowType());
		if (formConfig.getViewShowType() != ShowType.Modal) {
			parameter.getOpenStyle().setTargetKey("tabap");
		}
		parameter.setFormId(hasLayout() ? this.getLayoutId() : baseEntityId);
		((BillShowParameter)parameter).setPkId(objId);
		((BillShowParameter)parameter).setBillStatus(BillOperationStatus.VIEW);
		parameter.setPageId(pageId + objId);

		final IDataEntityProperty property = this.getProperty();

        IDataModel model = this.getModel();
        // Flex sub-fields whose names contain "$$" read their value from the flex model: the first
        // two characters are dropped and the text before "__" names the flex control; for example,
        // "$$flex__f1" resolves control "flex".
        if ((this instanceof OrgFlexEdit || this instanceof BasedataFlexEdit || this instanceof AssistantFlexEdit)
                && property.getName() != null && property.getName().contains("$$")) {
            String[] keys = property.getName().substring(2).split("__");
            IFlexEdit flexEdit = (IFlexEdit) this.view.getControl(keys[0]);
            model = flexEdit.getFlexModel();
        }

        DynamicObject baseObject = (DynamicObject) model.getValue(property.getName(), rowKey);
		final BasedataEntityType type = (BasedataEntityType) baseObject.getDataEntityType();

        parameter.setCaption(caption.toString());
        // Non-modal detail forms append the record's name to the caption when it is not blank.
        if (formConfig.getViewShowType() != ShowType.Modal
                && !StringUtils.isBlank(type.getNameProperty())
                && !isBlank(baseObject.get(type.getNameProperty()))) {
            parameter.setCaption(caption.toString() + "-" + baseObject.get(type.getNameProperty()));
        }
        parameter.setCustomParam(PERM_IGNORE_CHECKAPP, true);
        this.getView().showForm(parameter);
	}

    // Treats blank text and empty localized values as blank.
    private boolean isBlank(Object value) {
        if (StringUtils.isBlank(value)) {
            return true;
        }
        if (value instanceof OrmLocaleValue) {
            OrmLocaleValue local = (OrmLocaleValue) value;
            return local.isEmpty();
        }
        return false;
    }

	// 存储useOrgId
	private List<Long> useOrgIds = new ArrayList<>(10);

	protected void setParamUseOrgId(FormShowParameter parameter, IBasedataField basedataField) {
		// The use org comes from the field's org property when it has one, otherwise from the main
		// org. For permission dimensions other than DIM_NULL and DIM_ORG, a set value in the
		// data-dimension field overrides the main org. Failures in that step are logged, and 0
		// means no org.
		long orgId = 0L;
		if(StringUtils.isNotEmpty(basedataField.getOrgProp())) {
			Object value = getDataModel().getValue(basedataField.getOrgProp() + "_id");
			if(value != null) {
				orgId = (Long)value;
			}
		} else {
			String mainOrg = this.getModel().getDataEntityType().getMainOrg();
			orgId = StringUtils.isNotBlank(mainOrg) ? this.getMainOrgId(mainOrg): 0;

			try {
				MainEntityType dataEntityType = getModel().getDataEntityType();
				PermissionControlType pct = dataEntityType.getPermissionControlType();
				if (pct != null) {
					String dimension = pct.getDimension();
					if ( !"DIM_NULL".equals(dimension) && !"DIM_ORG".equals(dimension) ) {
						String dataDimensionField = pct.getDataDimensionField();
						if ( StringUtils.isNotBlank(dataDimensionField) ) {
							Object value = getDataModel().getValue(dataDimensionField + "_id");
							if(value != null) {
								orgId = (Long)value;
							}
						}
					}
				}
			} catch (Exception e) {
				log.error(e);
			}
		}
		// Every call appends the org to useOrgIds, which getOtherFilters passes to the data rule.
		useOrgIds.add(orgId);
		if (parameter instanceof ListShowParameter) {
			((ListShowParameter)parameter).setUseOrgId(orgId);
		} else {
			((BaseShowParameter)parameter).setUseOrgId(orgId);
		}
	}

	// Accepts either a referenced object, whose key is parsed as a long, or a raw Long; any other
	// value yields 0.
	protected long getMainOrgId(String mainOrg) {
		DynamicObject obj = this.getModel().getDataEntity();
		long orgId = 0;
		Object orgObj = obj.get(mainOrg);
		if(orgObj == null) {
			return orgId;
		}
		if(orgObj instanceof DynamicObject) {
			orgId = Long.parseLong(String.valueOf(((DynamicObject)orgObj).getPkValue()));
		}else if(orgObj instanceof Long) {
			orgId = (Long)orgObj;
		}
		return orgId;
	}
	@SdkInternal
	public void getFeqData(List<List<?>> myFrequent) {
		if (myFrequent.isEmpty()) {
			return;
		}
		final List<Object> pkIds = new ArrayList<>(myFrequent.size());
		final Map<String, Integer> pkSeq = new HashMap<>(myFrequent.size());
		final Map<String, Integer> pkFeqCount = new HashMap<>(myFrequent.size());
		for (int i = 0; i < myFrequent.size(); ++i) {
			List<?> frequent = myFrequent.get(i);
			Object pkId = frequent.get(0);
			pkIds.add(pkId);
			pkSeq.put(pkId.toString(), i);
			if (frequent.size() > 3 && frequent.get(3) != null) {
				pkFeqCount.put(pkId.toString(), Integer.parseInt(frequent.get(3).toString()));
			}
		}

		if (CollectionUtils.isEmpty(pkSeq)) {
			clientViewProxy.invokeControlMethod(this.getKey(), "setFrequentData", new ArrayList<>(0));
			return;
		}

		// 获取权限过滤, 与查看更多的权限过滤保持一致
		final List<QFilter> qFilters = new ArrayList<>();
		final ListShowParameter para = createAndSetListShowParameter("getLookUpList");
		if (para != null) {
			qFilters.addAll(para.getListFilterParameter().getQFilters());
		}

		final BasedataEntityType basedataEntityType = this.getMainEntityType();
		// Client keys are converted to the entity's key type before the "id in" filter is built.
		List<Object> realPkList = TypeChange.getRealPkList(basedataEntityType, pkIds);
		qFilters.add(new QFilter("id", "in", realPkList));
		List<BaseData> baseDatas = BaseDataQuery.queryBaseDataByFilter(basedataEntityType, 
				qFilters.toArray(new QFilter[0]), isBaseTreeTpl(basedataEntityType.getInheritPath()));

		// Results are sorted back into the order in which the client sent the entries.
		Collections.sort(baseDatas, (first, second) -> Integer.compare(pkSeq.get(first.getId().toString()),
				pkSeq.get(second.getId().toString())));

		final List<Object> list = new ArrayList<>(baseDatas.size());
		for (BaseData baseData : baseDatas) {
			List<Object> vals = new ArrayList<>();
			vals.add(baseData.getId().toString());
			vals.add(baseData.getNumber());
			vals.add(baseData.getName());
			vals.add(pkFeqCount.get(baseData.getId().toString()));
			list.add(vals);
		}

		final Map<String, Object> map = new HashMap<>(3);
		map.put("type", this.getMainEntityType().getName());
		map.put("fieldType", "basedata");
		map.put("data", list);
		clientViewProxy.invokeControlMethod(this.getKey(), "setFrequentData", map);
	}

	// Assistant data edits always use tree mode; other entities use it only when their inherit
	// path contains BASE_TREE_TPL.
	private boolean isBaseTreeTpl(String inheritPath) {
		if (this instanceof AssistantEdit) { // 当控件类型为辅助资料编辑控件(AssistantEdit)时
			return true;
		}
		if (StringUtils.isNotBlank(inheritPath)) {
			String[] paths = inheritPath.split(",");
			for (String path : paths) {
				if (StringUtils.equals(BASE_TREE_TPL, path)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 执行BeforeF7Select事件
	 * @param parameter
	 * @param sourceMethod
	 * @param row
	 * @return 规则：
	 * 1、如果监听的事件有取消，就取消单据上的f7
	 * 2、如果监听的事件有增加过滤条件，就增加到f7上
	 */
	private BeforeF7SelectEvent fireBeforeF7SelectEvent(ListShowParameter parameter, String sourceMethod, int row) {
		// Returns null when no control has listeners. A cancel from any control cancels the
		// result, and the filters of all controls are merged into the first event; every event
		// carries this control's header value.
		BeforeF7SelectEvent resultEvt = null;
		BasedataEdit[] controls = this.findTiledViewControl();
		for(BasedataEdit control : controls) {
			if (CollectionUtils.isEmpty(control.beforeF7SelectListeners)) {
				continue;
			}

			BeforeF7SelectEvent evt = new BeforeF7SelectEvent(control, row, getDataModel().getValue(getFieldKey()), sourceMethod);
			evt.setFormShowParameter(parameter);
			for (BeforeF7SelectListener listener : control.beforeF7SelectListeners) {
				try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN,
						listener.getClass().getName() + ".beforeF7Select")) {
					listener.beforeF7Select(evt);
				}
			}

			if (resultEvt == null) {
				resultEvt = evt;
			} else {
				if (evt.isCancel()) {
					resultEvt.setCancel(evt.isCancel());
				}
				resultEvt.getCustomQFilters().addAll(evt.getCustomQFilters());
			}
		}
		return resultEvt;
	}

	/**
	 * 如果当前控件是平铺模式下的控件，查找到其它平铺行的当前字段
	 * @return 平铺行上的字段，如果只返回当前控件，表示当前控件不是平铺模式或未找到其它控件
	 */
	private BasedataEdit[] findTiledViewControl() {
		// Returns just this control unless the entry grid is in tiled view and another control
		// bound to the same field is found, in which case both are returned.
		BasedataEdit[] basedataEdits = new BasedataEdit[] {this};
		if (StringUtils.isBlank(this.getEntryControlKey())) {
			return basedataEdits;
		}
		final EntryGrid entryGrid = (EntryGrid) this.getView().getControl(this.getEntryControlKey());
		if (entryGrid == null) {
			return basedataEdits;
		}
		AbstractGrid.GridState entryState = entryGrid.getEntryState();
		EntryViewType viewType = entryState.getEntryViewType();
		if (viewType == null || !EntryViewType.TiledView.getValue().equals(viewType.getValue())) {
			return basedataEdits;
		}

		Control control = this.findControl(this.getKey(), this.getFieldKey());
		if (control instanceof BasedataEdit) {
			return new BasedataEdit[] {this, (BasedataEdit) control};
		}

		return basedataEdits;
	}

	/**
	 * 在分录中找到另外一个控件
	 */
	private Control findControl(String key, String fieldKey) {
		// Searches from the form root; other root types find nothing.
		final Control root = this.getView().getRootControl();
		if (root instanceof FormRoot) {
			return findControl(key, fieldKey, ((FormRoot)root).getItems());
		}
		return null;
	}

	private Control findControl(String key, String fieldKey, List<Control> items) {
		// Depth-first search for a field edit with the same field key and entry key but a
		// different control key; the first match ends the search.
		for (Control ctl : items) {
			if ((ctl instanceof FieldEdit &&
					StringUtils.equals(fieldKey, ((FieldEdit)ctl).getFieldKey())) &&
					StringUtils.equals(this.getEntryKey(), ((FieldEdit)ctl).getEntryKey()) &&
					!StringUtils.equals(key, ctl.getKey())) {
				return ctl;
			}
			// 递归查询容器下绑定同一字段的其它control
			if (ctl instanceof Container) {
				Control subCtl = this.findControl(key, fieldKey, ((Container)ctl).getItems());
				if (subCtl != null) {
					return subCtl;
				}
			}
		}
		return null;
	}

	private Object invokeBOSService(String appId, String serviceName, String methodName, Object...paras) {
		// Resolves which app hosts the service, dispatches the call through DispatchService inside
		// a trace span named app.service, and returns its result.
		try (EntityTraceSpan span = EntityTracer.create(appId + "." + serviceName, methodName)) {
			String serviceAppId = ServiceLookup.getServiceAppId(appId);
			DispatchService service = ServiceLookup.lookup(DispatchService.class, serviceAppId);
			return service.invoke(ServiceFactory.class.getName(), serviceName, methodName, paras);
		}
	}
}
