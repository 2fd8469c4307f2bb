/*
 * Binds one entry of the data model to a client grid: it cuts the filtered rows into pages, turns
 * each row into a value array with formats, flex data and masking, and sends the result through
 * the client view proxy. Column totals are queued in lazySummaryFields. They are computed together
 * in postLazySummaryAction, or patched in onBatchAmountChange, and cached as JSON in the page
 * cache under the grid key. Paging, filter and selection state live in the grid state. The server
 * filter and sort rule is also kept in the page cache so that resetWebFilterAndSort can replay it
 * on the client after each rebind.
 */
package kd.bos.form.control;

import com.alibaba.dubbo.common.json.ParseException;
import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.entity.ISupportInitialize;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.ITreeEntryType;
import kd.bos.entity.NumberFormatInitParam;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.SummaryToField;
import kd.bos.entity.datamodel.FmtField;
import kd.bos.entity.datamodel.FmtInfoUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RaiseEventType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.flex.CreateFlexMetaArgs;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexType;
import kd.bos.entity.format.CurrencyFormatObject;
import kd.bos.entity.format.DateFormatObject;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.format.NumberFormatObject;
import kd.bos.entity.format.TimeFormatObject;
import kd.bos.entity.list.SummaryType;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.ExchangeRateProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IRefBillField;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.entity.property.entryfilter.EntrySortItemInfo;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.entity.rule.RuleContainer;
import kd.bos.entity.userconfig.UserConfig;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.flex.FlexService;
import kd.bos.form.BinderMap;
import kd.bos.form.BindingContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICallParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.TotalType;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.events.EntryFilterChangedEvent;
import kd.bos.form.control.events.EntryFilterChangedListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridColAllCheckedEvent;
import kd.bos.form.control.events.EntryGridColAllCheckedListener;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.ExRateConfigUtil;
import kd.bos.form.field.ExchangeRateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.LargeTextOtherEdit;
import kd.bos.form.field.QtyEdit;
import kd.bos.form.field.UnitEdit;
import kd.bos.form.field.format.FlexValueFormatter;
import kd.bos.form.flex.AbstractFlexBasedataService;
import kd.bos.form.flex.FlexFormMetaUtils;
import kd.bos.form.flex.IFlexBasedataService;
import kd.bos.form.flex.PartialFlexMeta;
import kd.bos.form.flex.event.GridFlexBindDataEvent;
import kd.bos.form.gridconfig.GridConfigRenderUtils;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.svc.attach.IAttachmentEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParameterReader;
import kd.bos.permission.api.PermissionService;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.service.ServiceFactory;
import kd.bos.userconfig.GridConfigDAO;
import kd.bos.userconfig.UserConfigQuery;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

import net.sf.json.JSONObject;

/**
 * Grid control for one entry. It is also the confirm and close callback target for its own
 * cross-page save prompt and its column-config dialog. As an ISupportInitialize, its endInit hands
 * the entry key down to the nested field editors.
 */
@KSObject
@SdkPublic
public class EntryGrid extends AbstractGrid implements ISupportInitialize, IConfirmCallBack, ICloseCallBack {
    private static final Log log = LogFactory.getLog(EntryGrid.class);
    // 跨页加载确认回调标识前缀
    private static final String CONTINUE_FETCH_PAGE_DATA = "cp";
    private static final String SPAN_TYPE_PLUGIN = "plugin";
    private static final String COLFMT = "colfmt";
    private static final String UNITFMT = "unitfmt";
    private static final String CURRENCYFMT = "currencyfmt";
    private static final String TIMEZONE = "timezone";
    private static final String AMTPRECISION = "amtprecision";
    private static final String MEASUREUNITS_PRECISION = "precision";
    private static final String NUMBER = "number";
    private static final String SET_UNITFMTINFO = "setUnitFmtInfo";
    private static final String SET_COLFMTINFO = "setColFmtInfo";
    private static final String LIST_FIELDS_CONTROL = "listFieldsControl";
    private static final String CONSTANT_FMTINFO = "fmtinfo";
    private static final String BOS_FORM_METADATA = "bos-form-metadata";
    private static final String SET_FLOAT_BOTTOM = "setFloatBottom";
    private static final String SUMMARY_FIELD = "summaryField";
    private static final String IS_SERVERFILTERMODLE = "isServerFilterModle";

    private static final String ENTRY_ISFILTER = "entryIsFilter";
    private static final String BOS_SERVERFILTERMODLE = "bosentryserverfiltersort";
    private static final String MODEL_BOSENTRYSERVERFILTERSORT = "MODEL_BOSENTRYSERVERFILTERSORT";
    /**
     * Sequence field of an entry row. The code treats it as one-based, so seq minus one gives a
     * zero-based row position.
     */
    private static final String KEY_ENTRY_SEQ = "seq";
    /**
     * Context-variable key under which getFormatObjectFromModel keeps the user's format object on
     * the model, so the format is looked up only once per model.
     */
    private static final String ENTRYFORMATOBJECTKEY = "EntryGrid_Bind_FormatObject";
    /**
     * Key of the entry property this grid shows. getRowCount throws when it is null, and nearly
     * every model call here passes it.
     */
    private String entryKey;
    /**
     * Lazily built map from column key to position in each row array sent to the client.
     * getDataIndex fills it on first use and returns the same map afterwards.
     */
    @SdkInternal
    protected Map<String, Integer> dataIndex;
    /**
     * When above zero, getEntryData raises the Initialized rule event for the rows of each page
     * before they are turned into arrays.
     */
    private int ruleCount;
    /**
     * Keys of sub-entry grids that focusedRowChanged refreshes whenever the focused row moves.
     */
    private java.util.List<String> subEntryGrids;
    /**
     * When true, totals follow the visible page or the client filter instead of every row. See
     * calculateSum and getSumWithFilterRowCount.
     */
    private boolean sumWithFilter;
    /**
     * 停止更新单元格的嵌套层数，大于0时不绑定数据
     */
    private int stopUpdateCellLevel = 0;

    /**
     * Called in order for every cell of every bound row in getRowBindValue. A listener may replace
     * the formatted value, add no-link keys or mark the row as not selectable.
     */
    private java.util.List<Consumer<PackageDataEvent>> packageDataListeners =
            new ArrayList<Consumer<PackageDataEvent>>();
    /**
     * Told after a page's data map is built. A listener may ask getEntryData to rebuild the rows
     * from the entities.
     */
    private java.util.List<EntryGridBindDataListener> bindDataListeners =
            new ArrayList<EntryGridBindDataListener>();
    /**
     * Told of each client filter change before totals are recomputed. A listener can cancel the
     * recomputation.
     */
    private java.util.List<EntryFilterChangedListener> filterChangedListeners =
            new ArrayList<EntryFilterChangedListener>();
    /**
     * Told before a column's check-all is applied. A listener can cancel it.
     */
    private java.util.List<EntryGridColAllCheckedListener> colAllCheckedListeners =
            new ArrayList<EntryGridColAllCheckedListener>();
    /**
     * Told before setRowDataByNumber resolves reference values. Listeners can add query filters
     * per column.
     */
    private java.util.List<EntryGridSetRowDataListener> setRowDataListeners =
            new ArrayList<EntryGridSetRowDataListener>();
    private static final String FILTER_VALUE = "Value";
    private static final String FILTER_FIELDNAME = "FieldName";
    private static final String FILTER_COMPARE = "Compare";
    private static final String ENTRY_QUERYPARAM = "entryQueryParam";

    private static final String CLIENTACTIONS_SETGRIDSORTING = "setGridSorting";
    private static final String CLIENTACTIONS_RESETFILTER = "resetFilter";
    private static final String HAS_FILTER = "hasFilter";

    private static final String FLOATBUTTOMDATA_CILENTFORMAT = "__cilentFormat";
    /**
     * Binding context from the last bindData call. loadRows passes it as the parent of every row
     * context. Paging methods call bindPageData(null) and leave this field unchanged.
     */
    private BindingContext bctx = null;

    /* 是否每次重新计算全部合计（不使用合计缓存） */
    @SdkInternal
    protected boolean isCalcAllSummary = false;
    /**
     * 停止选中行的嵌套层数
     */
    private int stopSelectRowLevel = 0;

    // 每批预加载弹性域值的行数
    private static final int preFlexValueSize = 10000;

    /**
     * Format map of the last bound page. getFmtInfo(String) adds sub-maps to it. It stays null
     * until bindPageData first runs, and until then formats are sent to the client directly
     * instead of being stored here.
     */
    private Map<String, Object> fmtinfo;

    /**
     * Flex metadata built for the last bound page and sent to the client with it.
     */
    private Map<String, Object> flexmeta;

    @KSMethod
    public void addPackageDataListener(Consumer<PackageDataEvent> packageDataListener) {
        this.packageDataListeners.add(packageDataListener);
    }

    @KSMethod
    public void addSetRowDataListener(EntryGridSetRowDataListener setRowDataListener) {
        this.setRowDataListeners.add(setRowDataListener);
    }

    /**
     * 分录绑定若干子分录
     */
    @KSMethod
    @SimplePropertyAttribute
    public java.util.List<String> getSubEntryGrids() {
        return subEntryGrids;
    }

    public void setSubEntryGrids(java.util.List<String> subEntryGrids) {
        this.subEntryGrids = subEntryGrids;
    }

    public void setEntryKey(String key) {
        entryKey = key;
    }

    /**
     * 获取表格绑定的单据体标识
     *
     * return String 单据体标识
     */
    @Override
    @SimplePropertyAttribute
    @KSMethod
    public String getEntryKey() {
        return entryKey;
    }

    /**
     * 单据体分录字段的公式数量
     */
    @SimplePropertyAttribute
    public int getRuleCount() {
        return ruleCount;
    }

    public void setRuleCount(int ruleCount) {
        this.ruleCount = ruleCount;
    }

    /**
     * 分录的合计项是否在分录过滤后变化合计
     */
    @SimplePropertyAttribute
    public boolean isSumWithFilter() {
        return sumWithFilter;
    }

    public void setSumWithFilter(boolean sumWithFilter) {
        this.sumWithFilter = sumWithFilter;
    }

    /**
     * Stores newRow as the entry's current row in the model first, then asks the view to refresh
     * each sub-entry grid key. oldRow is only forwarded to the superclass.
     */
    @Override
    protected void focusedRowChanged(int newRow, int oldRow) {
        super.focusedRowChanged(newRow, oldRow);
        // the sub-entry grids show the rows under the focused row
        getModel().setEntryCurrentRowIndex(getEntryKey(), newRow);
        if (getSubEntryGrids() != null) {
            for (String subEntryKey : getSubEntryGrids()) {
                getView().updateView(subEntryKey);
            }
        }
    }

    /**
     * Does nothing while isStopUpdateCell is set, so a batch of setValue calls does not rebind
     * once per cell. Otherwise it keeps bctx for row binding, draws the saved column
     * configuration, binds the current page inside a trace span and, only in server filter mode,
     * sends the page-config flag.
     */
    @Override
    @SdkInternal
    public void bindData(BindingContext bctx) {
        if (isStopUpdateCell()) {
            return;
        }
        // Stored before bindPageData because loadRows reads this field when it builds each row's
        // context.
        this.bctx = bctx;
        // 绘制网格UI配置
        GridConfigRenderUtils.renderGridConfig(getView(), this.getKey());
        try (EntityTraceSpan span = EntityTracer.create("formview", "EntryGrid.bindData")) {
            bindPageData(bctx);
        }
        setEntryGridPageConfig();
    }

    /**
     * 判断是否需要分页
     */
    public boolean isNeedPaged() {
        // Pages when the filtered row count is above the model's page size for this entry, or when
        // the split-page flag from the superclass is set. For example, 120 rows with a page size
        // of 100 gives true.
        return getRowCount() > getModel().getEntryPageInfo(entryKey).getPageSize() || isSplitPage();
    }

    /**
     * Builds and sends one page in a fixed order: masking states, flex display mode, row data and
     * formats, flex metadata, per-editor post-bind hooks, then totals and the filter/sort replay.
     * bctx controls the masking loop and the flex event's data entity. With null the masking loop
     * is skipped and the model's data entity is used instead.
     */
    @SdkInternal
    protected void bindPageData(BindingContext bctx) {
        java.util.List<FieldEdit> fieldEdits = getFieldEdits();
        for(FieldEdit ctl : fieldEdits) {
            // Only masked fields that sit inside an entry are handled here. Their column state is
            // decided once, from a context with row -1 built over the bound data entity.
            if(bctx!=null&&ctl.isDesensitizeField()&&!StringUtils.isEmpty(ctl.getEntryKey())) {
                BindingContext bctx2 = new BindingContext(bctx.getEntityEntityType(), (DynamicObject)bctx.getDataEntity(), -1);
                boolean isDesensitizedState = ctl.isDesensitized(bctx2);
                boolean canShowDetail = false;
                if (isDesensitizedState) {
                    String strategy = PrivacyCenterUtils.getDesensitizeStrategy(ctl.getProperty(),
                            "FORM", (DynamicObject) bctx.getDataEntity());
                    // PLAINTEXT leaves canShowDetail false. CLICKVIEW is the only strategy that
                    // lets the user reveal the masked value.
                    if (!"PLAINTEXT".equals(strategy)) {
                        if ("CLICKVIEW".equals(strategy)) {
                            canShowDetail = true;
                        }
                    }
                    if (ctl instanceof DecimalEdit) {
                        // 脱敏的数值列关闭列合计
                        clientViewProxy.invokeControlMethod(this.entryKey, "setColProp", ctl.getFieldKey(), "sum", 0);
                    }
                }
                ctl.setDesensitizedState(bctx2, isDesensitizedState, canShowDetail);
            }
        }
        for(FieldEdit ctl : fieldEdits) {
            if(ctl instanceof FlexEdit) {
                ((FlexEdit) ctl).splitShow();
            }
        }
        // getEntryData also computes the formats for this page. fmtinfo keeps that same map so
        // later setFmtInfo and setRowFmtInfo calls add to it.
        EntryData entrydata = getEntryData();
        fmtinfo = entrydata.getFmtInfo();
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        // 清理单据体所有行的提示信息
        clientViewProxy.clearEntryRowActions(this.getKey());
        // 设置分录分页信息
        clientViewProxy.setEntryProperty(this.getKey(), "data", entrydata.getData());
        clientViewProxy.setEntryProperty(this.getKey(), CONSTANT_FMTINFO, entrydata.getFmtInfo());
        this.selectRows(-1);

        // 设置弹性域元数据
        flexmeta = getFlexInfo(entrydata.getDataEntitys());
        clientViewProxy.setEntryProperty(this.getKey(), "flexMeta", flexmeta);
        // One PartialFlexMeta is shared by every flex editor's afterGridBindData, so their partial
        // metadata is merged and sent in a single call below.
        PartialFlexMeta partialFlexMeta = new PartialFlexMeta();
        // 单据体内控件的afterGridBindData回调
        for (FieldEdit ctl : fieldEdits) {
            if (ctl instanceof FlexEdit) {
                DynamicObject gridDyn = (DynamicObject)(bctx != null ? bctx.getDataEntity() : getModel().getDataEntity());
                GridFlexBindDataEvent event = new GridFlexBindDataEvent(this, ctl.getKey(), gridDyn);
                event.setClientData(entrydata);
                event.setPartialFlex(partialFlexMeta);
                ((FlexEdit)ctl).getFlexBasedataService().afterGridBindData(event);
            } else if (ctl instanceof DateTimeEdit) {
                // 更新日期时间范围元数据
                DateTimeEdit dateTimeEdit = (DateTimeEdit)ctl;
                dateTimeEdit.updateDateTimeRangeMeta();
            }else if (ctl instanceof ExchangeRateEdit) {
                // 动态注册汇率处理插件
               ExchangeRateEdit.autoRegisterExchangeRatePlugin(getModel(),getView());
            }
        }
        // Skipped when no flex editor added anything, so no empty call reaches the client.
        if(!partialFlexMeta.getFlexMeta().isEmpty()) {
            this.clientViewProxy.invokeControlMethod(this.key, "setPartialFlexMeta", partialFlexMeta.getFlexMeta());
        }
        // 设置单据体合计值
        this.summary();
        // 重置单据体过滤和排序规则
        resetWebFilterAndSort();
    }

    /**
     * Works out the page window from the grid state and delegates to the seven-argument overload.
     * Example: 250 rows, 100 page rows and page index 5. pageCount is 2 + 1 = 3, the index is
     * clamped to 3, startIndex is 200 and, if getPageRow() also gives 100, endIndex is min(300,
     * 250) = 250. Without paging the window covers every row and the reported page index is 1.
     */
    @SdkInternal
    public EntryData getEntryData() {
        AbstractGrid.GridState entryState = getEntryState();
        entryState.setMaxPageSize(5000);
        int startIndex = 0;
        int endIndex = 0;
        int rowCount = getRowCount();
        int pageCount = 0;
        Boolean needPaged = isNeedPaged();
        if (needPaged) {
            pageCount = rowCount / entryState.getPageRows() + (rowCount % entryState.getPageRows() > 0 ? 1 : 0);
            // 避免0行时，分页信息异常
            if (pageCount == 0) {
                pageCount = 1;
            }
            // Clamps the stored index into 1..pageCount. An index beyond the current page count,
            // or below 1, therefore cannot produce an empty or negative window.
            if (entryState.getCurrentPageIndex() < 1) {
                entryState.setCurrentPageIndex(1);
            } else if (entryState.getCurrentPageIndex() > pageCount) {
                entryState.setCurrentPageIndex(pageCount);
            }

            startIndex = (entryState.getCurrentPageIndex() - 1) * entryState.getPageRows();
            endIndex = Math.min((startIndex + this.getPageRow()),rowCount);
        } else {
            endIndex = rowCount;
        }

        return getEntryData(rowCount, startIndex, endIndex, pageCount, entryState.getPageRows(),
                needPaged ? entryState.getCurrentPageIndex() : 1, needPaged);
    }

    /**
     * Loads rows startIndex..endIndex-1, runs rules and format setup on them, converts them to row
     * arrays and wraps them with paging numbers in an EntryData. The client reads these keys of
     * the data map: rowcount, rows, pagerows, pageindex, isSplitPage, phide, pagecount, datacount,
     * dataindex, plus pr for sub-entries. dataEntitys may be shorter than the window, so the loop
     * stops at whichever ends first.
     */
    @SdkInternal
    public EntryData getEntryData(int rowCount, int startIndex, int endIndex, int pageCount, int pageRows,
            int currPageIndex, Boolean needPaged) {
        java.util.List<RowDataEntity> objs = new ArrayList<RowDataEntity>(10);
        java.util.List<Object> rows = new ArrayList<Object>(10);
        DynamicObject[] dataEntitys = getEntryDataEntities(startIndex,endIndex);
        IDataEntityType entityType = null;// 分录实体类型,用于规则引擎判断
        int i = 0;
        if (dataEntitys != null && dataEntitys.length > 0) {
            entityType = dataEntitys[0].getDataEntityType();
            // In filter-and-sort mode the rows come back filtered or sorted, so each row's index
            // is taken from seq - 1, its position in the full entry, instead of the page offset.
            // For example, a row with seq 42 shown first on page 1 gets index 41, not 0.
            boolean filterAndSortModel = getModel().isFilterAndSortModel(this.entryKey);
            for (; i < endIndex - startIndex && i < dataEntitys.length; i++) {
                DynamicObject dataEntity = dataEntitys[i];
                if (filterAndSortModel) {
                    objs.add(new RowDataEntity(dataEntity.getInt(KEY_ENTRY_SEQ) - 1, dataEntitys[i]));
                } else {
                    objs.add(new RowDataEntity(i + startIndex, dataEntitys[i]));
                }
            }
            // Rules run only when the entry has formulas. They run before loadRows, so anything
            // the rules set is read when the row arrays are built.
            if(this.ruleCount>0) {
                RuleContainer<FormRuleExecuteContext>
                    ruleContainer = view.getService(RuleContainer.class);
                ruleContainer.raise(new RaiseEventSource(RaiseEventType.Initialized, objs, entityType),
                        new FormRuleExecuteContext(view));
            }
            if(FmtInfoUtils.applyMaterialPrecision()) {// 属性开启物料精度时需要按行分段缓存格式化实例
                // The provider is stored in the numberFormatProvider field, where getRowBindValue
                // reads the per-row unit formats of this page while it builds each row.
                numberFormatProvider = getNumberFormatProvider(dataEntitys, startIndex, false);
            }
            rows = loadRows(entityType, objs);
        }

        DynamicObjectCollection coll = this.getModel().getEntryEntity(this.entryKey);
        // 强制修正一下页面分页信息
        if (coll != null && coll.isEmpty()) {
            EntryInfo entryInfo = this.getModel().getEntryPageInfo(this.entryKey);
            // Applies only when page info has a row count and a start row above 0. The page index
            // and page count are then each raised by one, so page 1 of 1 is reported as page 2 of
            // 2.
            if (entryInfo != null && entryInfo.getRowCount() != null && entryInfo.getStartRowIndex() > 0) {
                currPageIndex++;
                pageCount++;
            }
        }

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("rowcount", rowCount);
        data.put("rows", rows);
        data.put("pagerows", pageRows);
        data.put("pageindex", currPageIndex);
        data.put("isSplitPage", needPaged);
        // 是否隐分页栏
        data.put("phide", !needPaged);
        data.put("pagecount", pageCount);// 总页数
        data.put("datacount", rowCount);// 总行数
        data.put("dataindex", getDataIndex());

        // 触发其他业务绑定数据, 并重新读取某些属性
        EntryGridBindDataEvent e = new EntryGridBindDataEvent(this, objs, data, startIndex);
        this.fireBindEntryGridDataEvent(e);
        // A listener that changed the row entities can set reloadRows. The rows are then rebuilt
        // from objs using the first row's entity type, or replaced by an empty list when objs is
        // empty.
        if (e.isReloadRows()) {
            data.put("rows", objs.size() > 0 ? loadRows(objs.get(0).getDataEntity().getDataEntityType(), objs) : new ArrayList<Object>(0));
        }

        // 子分录对应的父分录当前行
        IDataEntityProperty property = getModel().getProperty(this.getEntryKey());
        // For a sub-entry, pr tells the client which parent row these rows belong to.
        if (property instanceof SubEntryProp) {
            data.put("pr", this.getModel().getEntryCurrentRowIndex(property.getParent().getName()));
        }

        // getFmtInfo builds a separate, non-reused NumberFormatProvider over the same rows and
        // start index.
        return new EntryData(this.getEntryKey(), startIndex, endIndex, pageCount, dataEntitys, data,
                getFmtInfo(dataEntitys, startIndex));
    }

    /**
     * Converts each row entity into its client row array. The list is copied first because
     * preLoadFlexValue removes rows from the list it is given while batching, and objs must still
     * be walked in full afterwards. Every row context shares the same FlexValueFormatter, so the
     * preloaded flex values are reused across rows.
     */
    private java.util.List<Object> loadRows(final IDataEntityType entityType, java.util.List<RowDataEntity> objs) {
        java.util.List<RowDataEntity> objects = new ArrayList<>(objs);
        FlexValueFormatter flexValueFormatter = preLoadFlexValue(objects);
        java.util.List<Object> rows = new ArrayList<Object>(10);
        for (RowDataEntity obj : objs) {
            BindingContext bindCtx = new BindingContext(entityType, obj.getDataEntity(), obj.getRowIndex(), bctx,
                    flexValueFormatter);
            java.util.List<Object> rowBindValue = getRowBindValue(bindCtx);
            rows.add(rowBindValue);
        }
        return rows;
    }

    /**
     * Scratch buffers used only inside preLoadFlexValue. Each batch fills them, and they are
     * emptied before the next batch starts.
     */
    private DynamicObjectCollection dataEntities = new DynamicObjectCollection();
    private ArrayList<RowDataEntity> data = new ArrayList<>();

    /**
     * Collects each distinct flex property of the grid's controls. When any exist, it preloads the
     * flex values of the given rows into the formatter cache in batches of preFlexValueSize. The
     * list passed in is consumed: each batch removes its rows, so the next batch again starts at
     * index 0. With no flex columns the formatter is returned untouched.
     */
    private FlexValueFormatter preLoadFlexValue(java.util.List<RowDataEntity> objects) {
        java.util.List<FlexProp> flexProps = new ArrayList<>(10);
        FlexValueFormatter flexValueFormatter = new FlexValueFormatter();
        // 收集弹性域字段，按批预加载弹性域值
        for(Control ctl:getControls()){
            if ((ctl instanceof FlexEdit) && !flexProps.contains(((FlexEdit)ctl).getProperty())) {
                FlexProp flexProp = (FlexProp)((FlexEdit)ctl).getProperty();
                flexProps.add(flexProp);
            }
        }
        if (!CollectionUtils.isEmpty(flexProps)) {
            // Example with 25,000 rows: total is 2 + 1 = 3 batches. The first two take 10,000 rows
            // each, and the last pass takes 25,000 - 2 x 10,000 = 5,000.
            int count = preFlexValueSize;
            int size = objects.size();
            int total = size / preFlexValueSize;
            if(size%preFlexValueSize != 0){
                total ++;
            }
            for(int i = 0;i < total; i++){
                if(i == total - 1){
                    count = size - (total-1)*preFlexValueSize;
                }
                for(int j = 0; j < count; j++){
                    data.add(objects.get(j));
                    dataEntities.add(objects.get(j).getDataEntity());
                }
                if (!CollectionUtils.isEmpty(dataEntities)) {
                    flexValueFormatter.preLoadFlexValueToCache(flexProps, dataEntities);
                }
                objects.removeAll(data);
                data.clear();
                dataEntities.removeAll(dataEntities);
            }
        }
        return flexValueFormatter;
    }

    /**
     * Counts rows after the model's entry filter. Paging and the sum window build on this number,
     * not on the raw entry size.
     */
    protected int getRowCount() {
        IDataModel model = view.getService(IDataModel.class);
        if (this.getEntryKey() == null) {
            // 移动表单中配置的单据体未关联单据体。
            throw new KDBizException(BosErrorCode.bOS,
                    new Object[] {ResManager.loadKDString("移动表单中配置的单据体未关联单据体。", "EntryGrid_0",
                            BOS_FORM_METADATA, new Object[] {})});
        }
        return model.getFilterEntryRowCount(this.getEntryKey());
    }

    /**
     * Set only for the duration of calculateSum, so that getEntryDataEntities reads the full entry
     * instead of the filtered rows. calculateSum resets it on each of its return paths after
     * setting it.
     */
    private boolean loadAllEntryRowsInFilter = false;

    /**
     * Reads rows startIndex..endIndex-1 from the filtered view, or from the whole entry while
     * loadAllEntryRowsInFilter is set.
     */
    protected DynamicObject[] getEntryDataEntities(int startIndex, int endIndex) {
        IDataModel model = view.getService(IDataModel.class);
        if (loadAllEntryRowsInFilter) {
            return model.getEntryEntity(this.getEntryKey(), startIndex, endIndex);
        }
        return model.getFilterEntryRows(this.getEntryKey(), startIndex, endIndex);
    }

    /**
     * 重新计算单据体合计项
     */
    @SdkInternal
    public void summary() {
       summary(false);
    }

    /**
     * 重新计算单据体合计项
     */
    @SdkInternal
    public void summary(boolean isChangedRow) {
        // Marks each DecimalEdit column that has a total as pending. The sums are computed later
        // in postLazySummaryAction. When any column has a total, the cached totals are emptied so
        // that pass recomputes them from rows. With isChangedRow true and a client filter active,
        // columns are not re-marked, but the cache is still emptied.
        for (Control control : getFieldEdits()) {
            if (control instanceof DecimalEdit) {
                if(isChangedRow && isClientEntryFilterChanged()) {
                    // 行变化且客户端已过滤时不重新合计
                    continue;
                }
                //计算单据体合计项的底部值并存储在分录缓存
                setAmountTotalFloatButtomData(control.getKey());
            }
        }
        // 存在合计字段，清理缓存的合计数
        if (existSummaryField()) {
            clearAllSummaryCache();
        }
    }

    /**
     * True as soon as one DecimalEdit in this grid has a bottom total or a summary-to-field
     * target.
     */
    private boolean existSummaryField() {
        for (Control control : getFieldEdits()) {
            if (control instanceof DecimalEdit) {
                if (!getSummaryInfo(control.getKey()).isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only queues the column: it adds the key to lazySummaryFields and registers the grid with the
     * client view proxy. The sum itself is computed later. Columns without summary settings are
     * ignored.
     */
    public void setAmountTotalFloatButtomData(String amountKey) {
        if (getSummaryInfo(amountKey).isEmpty()) {
            return;
        }
        // 配置了合计字段或将合计值带回合计字段
        addLazySummaryCtl(amountKey);
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        proxy.addLazySummaryGrid(getKey());
    }

    /**
     * Returns a column's total settings as a small map. setFloatBottom holds the summary type when
     * it is SUM, MAX, MIN, AVG or COUNT. summaryField holds the field a SUM is copied into, but
     * only when that field exists in the model. An empty map means the column has no total.
     * Controls of another entry, or controls that are not DecimalEdit, always give an empty map.
     */
    private Map<String, String> getSummaryInfo(String amountKey) {
        Map<String, String> summaryMap = new HashMap<String, String>();
        Control control = getView().getControl(amountKey);
        if (!(control instanceof DecimalEdit)) {
            return summaryMap;
        }
        DecimalEdit decimalEdit = (DecimalEdit)control;
        // 只处理本单据体的字段
        if (!entryKey.equals(((DecimalEdit)control).getEntryKey())) {
            return summaryMap;
        }
        if (decimalEdit.getSummary() == SummaryType.SUM.getValue() ||
                decimalEdit.getSummary() == SummaryType.MAX.getValue() ||
                decimalEdit.getSummary() == SummaryType.MIN.getValue() ||
                decimalEdit.getSummary() == SummaryType.AVG.getValue() ||
                decimalEdit.getSummary() == SummaryType.COUNT.getValue()) {
            summaryMap.put(SET_FLOAT_BOTTOM, String.valueOf(decimalEdit.getSummary()));
        }

        if ((decimalEdit.getProperty() != null) && (decimalEdit.getProperty() instanceof DecimalProp)) {
            SummaryToField summaryToField = ((DecimalProp)decimalEdit.getProperty()).getSummaryToField();
            if ((summaryToField != null) && (summaryToField.getSumType() == SummaryType.SUM.getValue()) &&
                    StringUtils.isNotBlank(summaryToField.getFieldKey())) {
                // 合计到字段信息
                String fieldKey = summaryToField.getFieldKey();
                //判断该字段是否在模型中
                if (StringUtils.isNotBlank(fieldKey) && (this.getModel().getProperty(fieldKey) != null)) {
                    summaryMap.put(SUMMARY_FIELD, fieldKey);
                }
            }
        }
        return summaryMap;
    }

    /**
     * Reads this grid's cached totals from the page cache. After the JSON round trip the values
     * may come back as other number types, so every non-null value is converted back to BigDecimal
     * in place. With no cache entry an empty map is returned.
     */
    private Map<String, BigDecimal> getTotalCache() {
        String gridSummary = getView().getPageCache().get(getGridSummaryKey());
        Map<String, BigDecimal> gridSummaryMap = new HashMap<String, BigDecimal>();
        if (gridSummary != null) {
            gridSummaryMap = (Map<String, BigDecimal> )SerializationUtils.fromJsonString(gridSummary, Map.class);
            for (Map.Entry<String, BigDecimal> keyValue : gridSummaryMap.entrySet()) {
                boolean isBigDecimal = keyValue.getValue() instanceof BigDecimal;
                if (!isBigDecimal && (keyValue.getValue() != null)) {
                    Object value = keyValue.getValue();
                    keyValue.setValue(this.toBigDecimal(value));
                }
            }
        }
        return gridSummaryMap;
    }

    /**
     * Null and empty strings count as zero. Float and Double go through their decimal string, so
     * 0.1f becomes 0.1 rather than its long binary expansion. Other numbers go through
     * doubleValue. Anything else goes through its string form, which throws NumberFormatException
     * when the text is not a number.
     */
    private BigDecimal toBigDecimal(Object o) {
        if (o == null) {
            return BigDecimal.ZERO;
        }
        if (o instanceof String){
            if (StringUtils.isEmpty(o.toString())){
                return BigDecimal.ZERO;
            }
        }
        if (o instanceof BigDecimal) {
            return (BigDecimal)o;
        }
        if (o instanceof Number) {
            if (o instanceof Float) {
                return new BigDecimal(Float.toString((Float)o));
            }
            if (o instanceof Double) {
                return new BigDecimal(Double.toString((Double)o));
            }
            return BigDecimal.valueOf(((Number)o).doubleValue());
        }

        return new BigDecimal(o.toString());
    }

    /**
     * 合计单据体合计项
     * 把合计结果推到前端
     */
    @SdkInternal
    public void postLazySummaryAction() {
        // Runs the pending summary pass. Columns whose totals are in the cache are sent straight
        // from it. The rest are gathered into gridSummarySet and computed together in one scan by
        // calculateSum. New results go back into the cache unless isCalcAllSummary is set, and the
        // pending set is cleared at the end so the next pass starts empty.
        Set<String> ctlKeys = lazySummaryFields;
        if (ctlKeys.isEmpty()) {
            return;
        }
        Map<String, BigDecimal> gridSummaryMap = new HashMap<String, BigDecimal>();
        // With isCalcAllSummary the cache is neither read nor written, so every column is
        // recomputed from rows.
        if (!isCalcAllSummary) {
            gridSummaryMap = getTotalCache();
        }
        Set<EntrySummary> gridSummarySet = new HashSet<EntrySummary>(16);
        for (String amountKey : ctlKeys) {
            Control control = getView().getControl(amountKey);
            if (!(control instanceof DecimalEdit)) {
                continue;
            }
            String controlPropName = ((DecimalEdit)control).getControlPropName();
            Map<String, String> summaryInfo = getSummaryInfo(amountKey);
            EntrySummary entrySummary = new EntrySummary();
            entrySummary.setSummary(summaryInfo.get(SET_FLOAT_BOTTOM) == null ?
                    0 : Integer.parseInt(summaryInfo.get(SET_FLOAT_BOTTOM)));
            entrySummary.setKey(amountKey);
            entrySummary.setAmountFieldKey(((DecimalEdit)control).getFieldKey());
            entrySummary.setCurrencyKey(controlPropName);
            // The object named by the control property is read only when the entry has rows.
            // EntrySummary uses it for the currency symbol, amount precision or quantity precision
            // when formatting.
            if (StringUtils.isNotBlank(controlPropName) && getModel().getEntryRowCount(entryKey) > 0) {
                entrySummary.setControlDynObj((DynamicObject)getModel().getValue(controlPropName));
            }
            if (gridSummaryMap.containsKey(amountKey)) {
                entrySummary.setSumValue(gridSummaryMap.get(amountKey));
                entrySummary.setFloatButtomSumValue(gridSummaryMap.get(getButtomSummaryKey(amountKey)));
                callClientAction(amountKey, entrySummary);
            } else {
                gridSummarySet.add(entrySummary);
            }
        }
        // calculateSum returns false when there are zero rows, when there are too many rows for a
        // full scan, or when a row fetch failed. In that case both values are cleared, so the
        // client gets a blank total rather than a partial one.
        boolean isGiveUpFlag = calculateSum(gridSummarySet);
        for (EntrySummary entrySummary : gridSummarySet) {
            if (!isGiveUpFlag) {
                entrySummary.setFloatButtomSumValue(null);
                entrySummary.setSumValue(null);
            }
            String amountKey = entrySummary.getKey();
            callClientAction(amountKey, entrySummary);
            // Only non-null sums are cached, so a cleared column is computed again on the next
            // pass.
            if (!isCalcAllSummary && entrySummary.getSumValue() != null) {// 放入合计值缓存
                gridSummaryMap.put(amountKey, entrySummary.getSumValue());
                gridSummaryMap.put(getButtomSummaryKey(amountKey), entrySummary.getFloatButtomSumValue());
            }
        }
        // 将合计值放入缓存
        if (!isCalcAllSummary) {
            getView().getPageCache().put(getGridSummaryKey(), SerializationUtils.toJsonString(gridSummaryMap));
        }
        // 清理待合计字段
        clearLazySummaryCtl();
    }

    /**
     * Wraps a single old/new pair and delegates to onBatchAmountChange.
     */
    @SdkInternal
    @Deprecated
    public void onAmountChange(String fieldKey, BigDecimal oldValue, BigDecimal newValue) {
        java.util.List<Tuple<BigDecimal, BigDecimal>> valueList = new ArrayList<>(1);
        valueList.add(new Tuple<BigDecimal, BigDecimal>(oldValue, newValue));
        onBatchAmountChange(fieldKey, valueList);
    }

    /**
     * Patches a cached column total from old/new value pairs instead of rescanning rows. Example
     * for a SUM column cached at 100, with changes 5 to 8 and then 20 to 10: the sum goes 100 + 8
     * - 5 = 103, then 103 + 10 - 20 = 93, and the bottom value moves by the same deltas. If the
     * cache lacks the column, it stays queued for postLazySummaryAction. If a MAX or MIN can no
     * longer be derived, the cache entry is dropped and the full pass recomputes it.
     */
    @SdkInternal
    public void onBatchAmountChange(String fieldKey, java.util.List<Tuple<BigDecimal,BigDecimal>> valueList) {
        DecimalEdit edit = (DecimalEdit)getView().getControl(fieldKey);
        if (this.getSummaryInfo(fieldKey).isEmpty()) {
            return;
        }
        // With isCalcAllSummary there is no cache to patch, so the column is only queued.
        if (this.isCalcAllSummary) {
            // 金额的合计项变化
            this.setAmountTotalFloatButtomData(fieldKey);
            return;
        }

        DynamicObject currency = null;
        // An amount column without a currency field, or with no currency value, cannot use the
        // cached total. Its entry is removed, so the cache check below returns early and the
        // column is recomputed by the queued full pass.
        if (edit instanceof AmountEdit) {
            if (StringUtils.isBlank(edit.getControlPropName())) {
                /**
                 * 如果没有币别或币别字段没录入汇总值, 需要重新计算合计项.
                 */
                this.clearSummaryCache(fieldKey);
            } else {
                currency = (DynamicObject)getModel().getValue(edit.getControlPropName());
                if (currency == null) {
                    this.clearSummaryCache(fieldKey);
                }
            }
        }

        // 金额的合计项变化
        this.setAmountTotalFloatButtomData(fieldKey);
        Map<String, BigDecimal> map = this.getTotalCache();
        if (CollectionUtils.isEmpty(map) || !map.containsKey(fieldKey)) {
            return;
        }
        Map<String, String> summaryInfo = getSummaryInfo(fieldKey);
        int summaryType = summaryInfo.get(SET_FLOAT_BOTTOM) == null ? 0
            : Integer.parseInt(summaryInfo.get(SET_FLOAT_BOTTOM));
        BigDecimal sumValue = map.get(fieldKey) == null ? BigDecimal.ZERO
            : map.get(fieldKey);
        BigDecimal buttomSumValue = map.get(getButtomSummaryKey(fieldKey)) == null ? BigDecimal.ZERO
            : map.get(getButtomSummaryKey(fieldKey));
        // Pairs with equal old and new values change nothing and are skipped, which also avoids a
        // needless MAX or MIN recompute.
        for (Tuple<BigDecimal, BigDecimal> value : valueList) {
            BigDecimal oldValue = value.item1 == null ? BigDecimal.ZERO : value.item1;
            BigDecimal newValue = value.item2 == null ? BigDecimal.ZERO : value.item2;
            if (oldValue.compareTo(newValue) == 0) {
                continue;
            }
            sumValue = sumValue.add(newValue).subtract(oldValue);
            // A NOT summary, or a missing cached bottom value, leaves the bottom null. The new sum
            // is still stored.
            if (summaryType == SummaryType.NOT.getValue() || map.get(getButtomSummaryKey(fieldKey)) == null) {
                // 没可用的cache值，或者没合计，无需重算
                buttomSumValue = null;
            } else {
                // 值变化, 重新计算合计项的底部值
                buttomSumValue = getButtomSumValue(buttomSumValue, oldValue, newValue, summaryType);
                if (buttomSumValue == null) {
                    // 需要重新计算合计项
                    this.clearSummaryCache(fieldKey);
                    return;
                }
            }
        }
        EntrySummary entrySummary = new EntrySummary();
        entrySummary.setSummary(summaryType);
        entrySummary.setControlDynObj(currency);
        entrySummary.setSumValue(sumValue);
        entrySummary.setFloatButtomSumValue(buttomSumValue);
        // 将合计值重新放入缓存
        map.put(fieldKey, sumValue);
        map.put(getButtomSummaryKey(fieldKey), buttomSumValue);

        this.callClientAction(fieldKey, entrySummary);
        // 清除本次待合计字段
        removeLazySummaryCtl(fieldKey);
        getView().getPageCache().put(this.getGridSummaryKey(), SerializationUtils.toJsonString(map));
    }

    // 每次有行变化 重新计算底部合计值, 返回 null 表示需要全部重新计算
    private BigDecimal getButtomSumValue(BigDecimal buttomSumValue, BigDecimal oldValue, BigDecimal newValue,
        int summaryType) {
        // Example for MAX with a cached 40. A new value of 55 returns 55. An old 40 changed to 10
        // returns null, because the old maximum left. An old 20 changed to 30 also reaches the end
        // and returns null. SUM and AVG simply apply the delta. Case 5 ignores the values and
        // returns the current filtered row count.
        switch (summaryType) {
        case 5:
            return new BigDecimal(this.getRowCount());
        case 4: // 平均值
        case 1: // 合计
            return buttomSumValue.add(newValue).subtract(oldValue);
        case 2: // 最大值
            if (buttomSumValue.compareTo(newValue) <= 0) {
                return newValue;
            }
            if (buttomSumValue.compareTo(oldValue) == 0) {
                // 和原来的最大值相等, 需要重新计算
                return null;
            }
            break;
        case 3: // 最小值
            if (buttomSumValue.compareTo(newValue) >= 0) {
                return newValue;
            }
            if (buttomSumValue.compareTo(oldValue) == 0) {
                // 和原来的最小值相等, 需要重新计算
                return null;
            }
            break;
        default:
            break;
        }
        return null;
    }

    /**
     * Drops one column's total and bottom value from the cached map and writes the rest back.
     * Nothing is written when no cache exists.
     */
    @SdkInternal
    public void clearSummaryCache(String fieldKey) {
        String gridSummary = getView().getPageCache().get(getGridSummaryKey());
        if (gridSummary != null) {
            Map<String, BigDecimal> map = (Map<String, BigDecimal> )SerializationUtils.fromJsonString(gridSummary,
                Map.class);
            map.remove(fieldKey);
            map.remove(getButtomSummaryKey(fieldKey));
            getView().getPageCache().put(getGridSummaryKey(), SerializationUtils.toJsonString(map));
        }
    }

    /**
     * Page-cache key of the totals map. For example, a grid with key g1 uses g1.gridsummary.
     */
    protected String getGridSummaryKey() {
        return getKey() + ".gridsummary";
    }

    /**
     * Key of a column's bottom value inside the totals map. Column amount stores its sum under
     * amount and its bottom value under amount.buttom.
     */
    protected String getButtomSummaryKey(String summaryKey) {
        return summaryKey + ".buttom";
    }

    /**
     * Writes an empty map rather than removing the key, so readers find no cached column and
     * recompute.
     */
    private void clearAllSummaryCache() {
        Map<String, BigDecimal> map = new HashMap<String, BigDecimal>();
        getView().getPageCache().put(getGridSummaryKey(), SerializationUtils.toJsonString(map));
    }

    /**
     * Scans the entry once and accumulates, for every pending summary, the column's raw sum and
     * its bottom value by summary type. Rows are read in chunks of the model's entry page size.
     * With sumWithFilter on a paged grid outside server filter mode, only the current page is
     * scanned. Returns false, with no results, when exceedEntryRowCount forbids a full scan or a
     * chunk cannot be read.
     */
    private Boolean calculateSum(Set<EntrySummary> entrySummarys) {
        Set<String> giveUpSummarySet = new HashSet<String>();
        int count = getModel().getEntryRowCount(this.getEntryKey());
        if (exceedEntryRowCount()) {
            return Boolean.FALSE;
        }
        // 分录数据
        DynamicObject[] entryDatas = new DynamicObject[0];
        AbstractGrid.GridState entryState = getEntryState();
        int startIndex = 0;
        // Example for page 2 with 100 page rows: rows 100..199 are fetched here and count becomes
        // their number. The loop below then never fetches, and only this page is summed.
        if (!isServerFilterModle() && this.isSumWithFilter() && this.isNeedPaged()) {
            startIndex = (entryState.getCurrentPageIndex() - 1) * entryState.getPageRows();
            int endIndex = Math.min((startIndex + this.getPageRow()),this.getRowCount());
            endIndex = Math.max(startIndex, endIndex);
            entryDatas = this.getEntryDataEntities(startIndex, endIndex);
            count = entryDatas.length;
        }
        // From here getEntryDataEntities reads the whole entry, so chunk indexes match model row
        // positions.
        loadAllEntryRowsInFilter = true;
        java.util.List<Integer> filterRkList = getFilterRkList();
        // 币别合法性校验
        Map<String, Set<String>> currencyMap = new HashMap<String, Set<String>>(16);
        Map<String, Object> entryFilter = getEntryState().getEntryFilter();
        int pageSize = this.getModel().getEntryPageSize();
        // start walks the current chunk while i counts rows overall. When the chunk is used up,
        // the next one is fetched from row i with at most pageSize rows. For example, 250 rows
        // with a page size of 100 fetch 0..99, 100..199 and 200..249.
        for (int i = 0, start = 0; i < count; i++) {
            if (start >= entryDatas.length) {
                try {
                    entryDatas = this.getEntryDataEntities(i, i + Math.min(pageSize, count - i));
                } catch (Exception ex) {
                    log.info("合计计算，获取分录数不正常" + ex.getMessage());
                    loadAllEntryRowsInFilter = false;
                    return Boolean.FALSE;
                }
                if (entryDatas.length == 0) {
                    loadAllEntryRowsInFilter = false;
                    return Boolean.FALSE;
                }
                start = 0;
            }
            // 客户端过滤时只合计过滤后的行
            if (!isServerFilterModle() && isClientEntryFilterChanged()) {
                // With a client filter, only rows whose index is listed in filterRowIndexs are
                // summed. The index is seq - 1 plus startIndex for a main entry grid. A
                // SubEntryGrid uses seq - 1 as it is.
                Integer rowIndex = 0;
                if (this instanceof SubEntryGrid) {
                    rowIndex = ((Integer) entryDatas[start].get(KEY_ENTRY_SEQ)) - 1;
                } else {
                    rowIndex = ((Integer) entryDatas[start].get(KEY_ENTRY_SEQ)) - 1 + startIndex;
                }
                java.util.List<Integer> filterRowIndexs = (java.util.List<Integer>)entryFilter.get("filterRowIndexs");
                if (!filterRowIndexs.contains(rowIndex)) {
                    ++start;
                    continue;
                }
            }
            for (EntrySummary entrySummary : entrySummarys) {
                BigDecimal value = this.toBigDecimal(entryDatas[start].get(entrySummary.getAmountFieldKey()));
                if (value == null) {
                    value = BigDecimal.ZERO;
                }
                Control control = this.getView().getControl(entrySummary.getAmountFieldKey());
                // 金额字段币别缺失或不一致时放弃底部合计
                if ((control instanceof AmountEdit)) {
                    // For an amount column whose currency property exists in this entry, the
                    // bottom value is given up when a counted row has no currency number, or when
                    // counted rows hold more than one distinct currency number. For example, one
                    // row in one currency and the next in another makes the set size 2.
                    if (((EntityType)getModel().getDataEntityType().getAllEntities().get(getEntryKey()))
                        .getProperty(entrySummary.getCurrencyKey()) != null) {
                        if (isCountFloatButtomSumValue(i, filterRkList)) {
                            DynamicObject curDynamicObj = (DynamicObject)entryDatas[start]
                                .get(entrySummary.getCurrencyKey());
                            if (curDynamicObj == null || curDynamicObj.get(NUMBER) == null) {
                                giveUpSummarySet.add(entrySummary.getAmountFieldKey());
                            } else {
                                Set<String> currency = currencyMap.get(entrySummary.getAmountFieldKey());
                                if (currency == null) {
                                    currency = new HashSet<String>(16);
                                }
                                currency.add(curDynamicObj.get(NUMBER).toString());
                                currencyMap.put(entrySummary.getAmountFieldKey(), currency);
                                if (currency.size() > 1) {
                                    giveUpSummarySet.add(entrySummary.getAmountFieldKey());
                                }
                            }
                        }
                    }
                }
                // The raw sum includes every scanned row. Only the bottom value is restricted by
                // isCountFloatButtomSumValue.
                if (entrySummary.getSumValue() == null) {
                    entrySummary.setSumValue(value);
                } else {
                    entrySummary.setSumValue(entrySummary.getSumValue().add(value));
                }
                calculateFloatButtomSumValue(filterRkList, i, entrySummary, value);
            }

            // Given-up columns are cleared after each row. The next counted row reseeds the value,
            // but it is cleared again, so it is null when the scan ends.
            for (EntrySummary entrySummary : entrySummarys) {
                if (giveUpSummarySet.contains(entrySummary.getAmountFieldKey())) {
                    entrySummary.setFloatButtomSumValue(null);
                }
            }
            ++start;
        }
        loadAllEntryRowsInFilter = false;
        return Boolean.TRUE;
    }

    /**
     * Folds one row's value into the bottom value. The first counted value seeds it; after that
     * SUM and AVG add, and MAX and MIN keep the larger or smaller value. Example for MIN over 7,
     * 3, 5: it seeds 7, becomes 3, then stays 3. AVG keeps only the sum here, and getFormatValue
     * divides by the row count when formatting. NOT summaries are skipped.
     */
    private void calculateFloatButtomSumValue(java.util.List<Integer> filterRkList, int i, EntrySummary entrySummary,
        BigDecimal value) {
        if (isCountFloatButtomSumValue(i, filterRkList)) {
            if (entrySummary.getSummary() == SummaryType.NOT.getValue()) {
                return;
            }
            if (entrySummary.getFloatButtomSumValue() == null) {
                entrySummary.setFloatButtomSumValue(value);
            } else { // 根据设置的类型计算
                switch (entrySummary.getSummary()) {
                case 4: // 平均值
                case 1:// 合计
                    entrySummary.setFloatButtomSumValue(entrySummary.getFloatButtomSumValue().add(value));
                    break;
                case 2: // 最大值
                    if (entrySummary.getFloatButtomSumValue().compareTo(value) < 0) {
                        entrySummary.setFloatButtomSumValue(value);
                    }
                    break;
                case 3: // 最小值
                    if (entrySummary.getFloatButtomSumValue().compareTo(value) > 0) {
                        entrySummary.setFloatButtomSumValue(value);
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Outside filter-and-sort mode every row counts. In that mode only rows whose position is in
     * filterRkList count, and a null list counts none.
     */
    private boolean isCountFloatButtomSumValue(int rowIndex, java.util.List<Integer> filterRkList) {
        if (getModel().isFilterAndSortModel(this.entryKey)) {
            if (filterRkList != null && filterRkList.contains(rowIndex)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false, which allows a scan, only when the entry has rows and either they fit in one
     * model page or the data entity is not split into pages. Zero rows returns true. For example,
     * 500 rows with a page size of 100 on a split-page entity also returns true.
     */
    private boolean exceedEntryRowCount() {
        int count = getModel().getEntryRowCount(entryKey);
        if (count > 0 && (count <= getModel().getEntryPageSize() || !getModel().getDataEntity().getDataEntityState().isSplitPage())) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 获取服务端字段和客户端字段的映射关系
     *
     * return Map key为控件标识,value 为客户端列索引
     */
    @KSMethod
    public Map<String, Integer> getDataIndex() {
        // Built once and cached in dataIndex. Positions 0 to 3 hold row index, seq, id and parent
        // id. Each non-flat FieldEdit and each OperationColumn then takes the next position in
        // getControls order, and four trailing slots hold row style, selection, hidden flag and
        // cell properties. Example with two field columns: they take 4 and 5, and l, s, vi and
        // cprop take 6 to 9.
        if (dataIndex == null) {
            dataIndex = new HashMap<String, Integer>();
            // 行索引
            dataIndex.put("rk", 0);
            // 序号
            dataIndex.put(KEY_ENTRY_SEQ, 1);
            // 分录ID
            dataIndex.put("id", 2);
            // 树形分录父节点id
            dataIndex.put("pid", 3);
            int i = 4;
            for (Control ctl : this.getControls()) {
                // 字段列和操作列
                if(ctl instanceof FieldEdit){
                    FieldEdit edit = (FieldEdit)ctl;
                    if (edit.isFlatField()) {
                        continue;
                    }
                    dataIndex.put(edit.getKey(), i);
                    i++;
                } else if (ctl instanceof OperationColumn) {
                    dataIndex.put(ctl.getKey(), i);
                    i++;
                }
            }
            dataIndex.put("l", i);//行样式
            dataIndex.put("s", i + 1);//选中行
            dataIndex.put("vi", i + 2);//是否隐藏
            dataIndex.put("cprop", i + 3);//单元格属性
        }
        return dataIndex;
    }

    /**
     * Flattens nested containers depth first and keeps only FieldEdit leaves. A new list is built
     * on every call, so callers in loops pay for a full walk each time.
     */
    @KSMethod
    public java.util.List<FieldEdit> getFieldEdits() {
        java.util.List<FieldEdit> fieldEdits = new ArrayList<FieldEdit>();
        addFieldEditToList(fieldEdits, getItems());
        return fieldEdits;
    }

    private void addFieldEditToList(java.util.List<FieldEdit> fieldEdits, java.util.List<Control> items) {
        for (Control c : items) {
            if (c instanceof Container) {
                addFieldEditToList(fieldEdits, ((Container)c).getItems());
            } else if (c instanceof FieldEdit) {
                fieldEdits.add((FieldEdit)c);
            }
        }
    }

    /**
     * Flattens containers depth first like getFieldEdits but keeps every leaf control. An
     * OperationColumn is kept itself instead of being opened into its children.
     */
    @KSMethod
    public java.util.List<Control> getControls() {
        java.util.List<Control> controls = new ArrayList<Control>();
        addControlsToList(controls, getItems());
        return controls;
    }

    private void addControlsToList(java.util.List<Control> controls, java.util.List<Control> items) {
        for (Control c : items) {
            if (c instanceof Container) {
                // 操作列在前端作为一列
                if (c instanceof OperationColumn) {
                    controls.add(c);
                } else {
                    addControlsToList(controls, ((Container)c).getItems());
                }
            } else if (c instanceof Control) {
                controls.add(c);
            }
        }
    }

    /**
     * Builds one row array for the client. It holds the row index, the one-based row number, tree
     * fields or two nulls, one value per non-flat field or operation column, then three empty maps
     * and the cell-property map. For each control a PackageDataEvent is passed through every
     * packageDataListener, then masking may replace its value. The event's formatted value is what
     * ends up in the row.
     */
    public java.util.List<Object> getRowBindValue(BindingContext arg) {
        java.util.List<Object> entryRow = new ArrayList<Object>();
        entryRow.add(arg.getRowIndex());
        entryRow.add(arg.getRowIndex() + 1);
        // 树形分录 字段
        if (arg.getDataEntity() != null && arg.getDataEntity() instanceof DynamicObject
            && arg.getEntityEntityType() != null && arg.getEntityEntityType() instanceof ITreeEntryType) {
            // Tree entries add three values here (key, parent key and group-node flag), where
            // other entries add two nulls.
            DynamicObject obj = (DynamicObject)arg.getDataEntity();
            entryRow.add(obj.getPkValue() + "");
            entryRow.add(obj.get("pid") + "");
            entryRow.add(obj.get("isGroupNode"));
        } else {
            entryRow.add(null);
            entryRow.add(null);
        }
        java.util.List<String> noLinkKey = new ArrayList<String>();
        boolean canSelectRow = true; // 默认可选
        for (Control ctl : this.getControls()) {
            Object formatVal = null;
            java.util.List<OperationColItem> operationColItems = new ArrayList<OperationColItem>();
            if (ctl instanceof FieldEdit) {
                FieldEdit fldEdit = (FieldEdit)ctl;
                // A LargeTextOtherEdit shows the model value of its fieldKey_tag companion field
                // at this row. It falls back to the bound value when the tag is blank.
                if(fldEdit instanceof LargeTextOtherEdit){
                    formatVal = view.getModel().getValue(fldEdit.getFieldKey() + "_tag", arg.getRowIndex());
                    if (StringUtils.isBlank(formatVal) && StringUtils.isNotBlank(fldEdit.getBindingValue(arg))) {
                        formatVal = fldEdit.getBindingValue(arg);
                    }
                }else{
                    formatVal = fldEdit.getBindingValue(arg);
                }
            } else if (ctl instanceof OperationColumn) {
                for (OperationColItem operationColItem : ((OperationColumn)ctl).getOperationColItems()) {
                    OperationColItem newOperationColItem = new OperationColItem(operationColItem);
                    operationColItems.add(newOperationColItem);
                }
                formatVal = operationColItems;
            }
            PackageDataEvent packageDataEvent = new PackageDataEvent(ctl, (DynamicObject)arg.getDataEntity(),
                formatVal, arg.getRowIndex());
            // 触发回调
            for (Consumer<PackageDataEvent> consumer : this.packageDataListeners) {
                consumer.accept(packageDataEvent);
            }
            // Masking runs after the listeners, so a value a listener set is masked too. PLAINTEXT
            // leaves the value as it is but still records the state.
            if (ctl instanceof FieldEdit) {
                FieldEdit fldEdit = (FieldEdit)ctl;
                if(fldEdit.isDesensitizeField()) {
                    boolean isDesen = false;
                    boolean canShowDetail = false;
                    if(fldEdit.isDesensitized(arg)) {
                        String strategy = PrivacyCenterUtils.getDesensitizeStrategy(fldEdit.getProperty(),
                                "FORM",this.getModel().getDataEntity());
                        if(!"PLAINTEXT".equals(strategy)) {
                            if ("CLICKVIEW".equals(strategy)) {
                                canShowDetail = true;
                            }
                            Object value = fldEdit.getDesensitizeValue(packageDataEvent.getFormatValue());
                            packageDataEvent.setFormatValue(value);
                            isDesen = true;
                        }
                    }
                    fldEdit.setDesensitizedState(arg, isDesen, canShowDetail);
                }
            }
            if (ctl instanceof OperationColumn) {
                entryRow.add(((OperationColumn)ctl).getBindingOperationColItems(operationColItems));
            } else if (ctl instanceof FieldEdit) {
                // Flat fields get no column, matching getDataIndex. Their no-link keys and
                // row-select flag are skipped as well.
                if(((FieldEdit)ctl).isFlatField()){
                    continue;
                }
                entryRow.add(packageDataEvent.getFormatValue());
            }
            // 收集不显示超链接的字段及行是否可选
            noLinkKey.addAll(packageDataEvent.getNoLinkKey());
            // Each control's event overwrites this flag, so the last control processed decides
            // whether the row can be selected.
            canSelectRow = packageDataEvent.isCanSelectRow();
        }
        // 行样式、选中、隐藏状态
        entryRow.add(new HashMap(0));
        entryRow.add(new HashMap(0));
        entryRow.add(new HashMap(0));

        // cprop carries per-row extras: the row's unit format when a material-precision provider
        // is held, the nolink keys, a disabled flag, and exchange-rate scales keyed by column.
        Map<String, Object> cprop = new HashMap<>(16);
        if(numberFormatProvider!=null){
            Map<Integer, Map<String, Object>> rowFmt = numberFormatProvider.getRowFmtInfo();
            if (rowFmt != null && rowFmt.get(arg.getRowIndex()) != null) {
                Map<String, Object> unitfmt = new HashMap<>();
                unitfmt.put(UNITFMT, rowFmt.get(arg.getRowIndex()));
                cprop.put(CONSTANT_FMTINFO, unitfmt);
            }
        }
        if(!noLinkKey.isEmpty()){
            cprop.put("nolink",noLinkKey);
        }
        if(!canSelectRow){
            cprop.put("disabled",!canSelectRow);
        }

        //汇率精度
        boolean hasExRateColumn = false;
        for (Control ctl: this.getControls()) {
            if (ctl instanceof ExchangeRateEdit) {
                hasExRateColumn = true;
                break;
            }
        }
        // Exchange-rate scales are added only when such a column exists and precision control is
        // enabled. Each column's scale is worked out for this row's data entity and sent as ssc.
        if(hasExRateColumn && ExRateConfigUtil.isEnableExRatePrecisionControl()){
            for (Control ctl: this.getControls()) {
                if (ctl instanceof ExchangeRateEdit) {
                    int ssc = ((ExchangeRateProp) ((ExchangeRateEdit) ctl).getProperty()).getEnsureScale(getModel(), arg.getDataEntity());
                    Map<String, Object> map = new HashMap<>();
                    map.put("ssc", ssc);
                    cprop.put(ctl.getKey(), map);
                }
            }
        }

        entryRow.add(cprop);
        return entryRow;
    }

    /**
     * Builds a one-row format provider for the entry row at this absolute index. Its unit format
     * is wrapped under fmtinfo and unitfmt, the shape setCustomProperties expects.
     */
    private Map getRowFmtInfo(int row){
        Map<String, Object> fmtInfo = new HashMap<>(16);
        Map<String, Object> unitfmt = new HashMap<>(16);
        Map rowFmt = getNumberFormatProvider(new DynamicObject[]{this.getModel().getEntryRowEntity(this.entryKey,row)},row,false).getRowFmtInfo();
        if(rowFmt!=null){
            unitfmt.put(UNITFMT, rowFmt.get(row));
        }
        fmtInfo.put(CONSTANT_FMTINFO, unitfmt);
        return fmtInfo;
    }

    /**
     * 是否拦截服务端渲染客户端的信息, 由于会加载多行, 需要先拦截
     */
    public boolean isStopUpdateCell() {
        return stopUpdateCellLevel > 0;
    }

    /**
     * 设置是否拦截服务端渲染客户端的信息, 由于会加载多行, 需要先拦截
     */
    public void setStopUpdateCell(boolean isStop) {
        // A nested counter rather than a flag. Each true must be matched by a false, and binding
        // resumes only when the count is back to zero. The current state is sent to the client on
        // every call.
        if (isStop) {
            stopUpdateCellLevel++;
        } else {
            stopUpdateCellLevel--;
        }
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        clientViewProxy.stopUpdateGridCell(this.getKey(), isStopUpdateCell());
    }

    @Override
    public boolean isStopSelectRow() {
        return stopSelectRowLevel > 0;
    }

    /**
     * 设置是否停止选中行
     */
    public void setStopSelectRow(boolean isStop) {
        // Counts the same way as setStopUpdateCell. Calls must be paired, and rows become
        // selectable again only when every true has been undone.
        if (isStop) {
            stopSelectRowLevel++;
        } else {
            stopSelectRowLevel--;
        }

        // 通知客户端是否停止选中行
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        clientViewProxy.stopSelectGridRow(this.getKey(), isStopSelectRow());
    }

    /**
     * 刷新指定列格式
     */
    public void updateColFmt(String fieldKey) {
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(this.getKey(), "updateColFmt", fieldKey);
    }

    /**
     * 刷新指定行单元格格式
     */
    public void updateCellFmt(String fieldKey, int rowIndex) {
        updateCellFmt(Arrays.asList(fieldKey), rowIndex);
    }

    /**
     * 刷新指定行单元格格式
     */
    public void updateCellFmt(java.util.List<String> fieldKeys, int rowIndex) {
        Map<Integer, java.util.List<String>> fmt = new HashMap<>();
        fmt.put(rowIndex, fieldKeys);
        updateCellFmt(fmt);
    }

    /**
     * 批量刷新行单元格格式
     */
    public void updateCellFmt(Map<Integer, java.util.List<String>> rowsFmtMapping) {
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        clientViewProxy.updateCellFmt(this.getKey(), rowsFmtMapping);
    }

    /**
     * Provider kept by getEntryData when material precision is on. getRowBindValue reads the
     * per-row unit formats from it while rows are built.
     */
    private NumberFormatProvider numberFormatProvider = null;
    /**
     * Format keys already handled by setFmtInfo and setRowFmtInfo, such as a property name or a
     * property name plus a number. Each format is sent or stored once for the life of this
     * control.
     */
    private Set<String> fmtinfoSet;

    /**
     * Collects a FmtField for every non-flat decimal, date-time and date-range column; a date
     * range uses its start date field. It then builds a NumberFormatProvider over the given rows,
     * with rowStartIndex as the index of the first row. With reuse true a held provider is
     * returned, or a new one is stored. With false, which every call here passes, a fresh provider
     * is built each time.
     */
    private NumberFormatProvider getNumberFormatProvider(DynamicObject[] dataEntitys, int rowStartIndex, boolean reuse){
        // 复用实例
        if (this.numberFormatProvider != null&&reuse) {
            return this.numberFormatProvider;
        }

        IDataModel model = view.getModel();
        // 单据体实体类型
        IDataEntityType entryType = ((ICollectionProperty)model.getProperty(this.getEntryKey())).getItemType();
        // 需要处理的字段
        java.util.List<FmtField> fmtFields = new ArrayList<>();
        java.util.List<FieldEdit> fieldEdits = getFieldEdits();
        for (FieldEdit ctl : fieldEdits) {
            // 是平铺字段
            if(ctl.isFlatField()){
                continue;
            }
            if(ctl instanceof DecimalEdit){
                IDataEntityProperty prop =
                    entryType.getProperties().get(ctl.getFieldKey());
                String propName = ((DecimalEdit)ctl).getControlPropName();
                FmtField fmtField = new FmtField(prop, ctl.getKey(), propName);
                fmtFields.add(fmtField);
            }else if(ctl instanceof DateTimeEdit){
                IDataEntityProperty prop =
                    entryType.getProperties().get(ctl.getFieldKey());
                // A plain DateEdit gets no related organisation. Other date-time fields pass the
                // related organisation of their property.
                FmtField fmtField =
                    new FmtField(prop, ctl.getKey(), ctl instanceof DateEdit ? null : ((DateTimeProp)prop).getRelateOrg());
                fmtFields.add(fmtField);
            } else if (ctl instanceof DateRangeEdit) {
                // 日期范围取开始日期字段
                IDataEntityProperty prop = entryType.getProperties()
                    .get(((DateRangeEdit)ctl).getStartDateFieldKey());
                FmtField fmtField = new FmtField(prop, ctl.getKey(), null);
                fmtFields.add(fmtField);
            }
        }
        DynamicCollectionProperty entryProp = (DynamicCollectionProperty)getModel().getProperty(this.getEntryKey());
        java.util.List<DynamicObject> dynamicObjects = Arrays.asList(dataEntitys);
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection(
            entryProp.getDynamicCollectionItemPropertyType(), entryProp.getParent(), dynamicObjects);
        // 初始化参数
        NumberFormatInitParam initParam = new NumberFormatInitParam(FmtInfoUtils.applyMaterialPrecision(getModel()));
        initParam.setDataEntity(this.getModel().getDataEntity());
        initParam.setDataEntitys(dynamicObjectCollection);
        initParam.setFmtFields(fmtFields);
        initParam.setFormatObject(getFormatObjectFromModel());
        initParam.setRowStartIndex(rowStartIndex);
        NumberFormatProvider numberFormatProvider = new NumberFormatProvider(initParam);
        // 复用实例
        if(reuse){
            this.numberFormatProvider = numberFormatProvider;
        }
        return numberFormatProvider;
    }

    /**
     * Looks up the current user's format once per model and keeps it as a context variable, so
     * later providers in the same model reuse it.
     */
    private FormatObject getFormatObjectFromModel() {
        FormatObject formatObject = (FormatObject)getModel().getContextVariable(ENTRYFORMATOBJECTKEY);
        if (formatObject != null) {
            return formatObject;
        }
        formatObject = FormatFactory.getFormat(RequestContext.get().getCurrUserId());
        getModel().putContextVariable(ENTRYFORMATOBJECTKEY, formatObject);
        return formatObject;
    }

    /**
     * Builds the four client format maps for these rows. The client reads them under the keys
     * colfmt, currencyfmt, unitfmt and timezonefmt.
     */
    private Map<String, Object> getFmtInfo(DynamicObject[] dataEntitys, int rowStartIndex) {
        NumberFormatProvider numberFormatProvider = getNumberFormatProvider(dataEntitys, rowStartIndex, false);
        Map<String, Object> numFmtInfo = new HashMap<>();
        numFmtInfo.put("colfmt", numberFormatProvider.getColfmt());
        numFmtInfo.put("currencyfmt", numberFormatProvider.getCurrencyfmt());
        numFmtInfo.put("unitfmt", numberFormatProvider.getUnitfmt());
        numFmtInfo.put("timezonefmt", numberFormatProvider.getTimeZoneFmt());
        return numFmtInfo;
    }

    /**
     * Returns fmtinfo's sub-map for one format kind, adding an empty one when it is missing.
     * Returns null before any page was bound; every caller then sends the format through
     * preInvokeControlMethod instead of storing it.
     */
    private Map<String, Object> getFmtInfo(String key) {
        if (fmtinfo == null) {
            return null;
        }
        Map<String, Object> numFmt = (Map<String, Object>)fmtinfo.get(key);
        if (numFmt == null) {
            numFmt = new HashMap<String, Object>();
            fmtinfo.put(key, numFmt);
        }
        return numFmt;
    }

    /**
     *
     * @deprecated 仅供内部使用
     */
    @Deprecated
    @SdkInternal
    public void setNumFmtInfo(IDataEntityProperty prop, DynamicObject value) {
        setFmtInfo(prop, value);
    }

    /**
     * Looks up, in the form's binder map, the keys listed under the lower-cased property name plus
     * .child, and returns the controls the view has for them. With no binder map or no entry the
     * list is empty. The cast to List<T> is unchecked, so callers must only ask for a type the
     * controls really have.
     */
    private <T extends Control> java.util.List<T> getChildEdits(String propertyName) {
        BinderMap binderMap = null;
        if (view.getFormShowParameter().getFormConfig().isHasBinderMap()) {
            binderMap = FormMetadataCache.getControl(view.getFormShowParameter().getFormId(), "_bindermap_");
        }
        java.util.List<Control> childEdits = new ArrayList<Control>();
        if (binderMap != null) {
            java.util.List<String> childKeys =
                ((java.util.List<String>)binderMap.getMap().get(propertyName.toLowerCase() + ".child"));
            if (childKeys != null) {
                for (String key : childKeys) {
                    if (view.getControl(key) != null) {
                        childEdits.add(view.getControl(key));
                    }
                }
            }
        }
        return (java.util.List<T>)childEdits;
    }

    /**
     * Refreshes per-row unit formats on the client. A negative rowIndex refreshes every row of the
     * current page from one provider. A real row index refreshes that row only, converted to its
     * position on the current page when paged. Example: row 205 with 100 page rows on page 3
     * becomes 205 - 200 = 5.
     */
    @SdkInternal
    public void setUnitRowFmtInfo(MaterielProp materialProp, int rowIndex){
        //获取是否分页
        boolean isSplitPage = isNeedPaged();
        if(rowIndex < 0){
            int startIndex = 0;
            int endIndex = 0;
            int rowCount = getRowCount();
            if (isSplitPage) {
                startIndex = (getEntryState().getCurrentPageIndex() - 1) * getEntryState().getPageRows();
                endIndex = Math.min((startIndex + this.getPageRow()),rowCount);
            } else {
                endIndex = rowCount;
            }
            DynamicObject[] dataEntitys = getEntryDataEntities(startIndex,endIndex);
            NumberFormatProvider provider = getNumberFormatProvider(dataEntitys, startIndex, false);
            Map<Integer, Map<String, Object>> allRowfmtInfo = provider.getRowFmtInfo();

            for (Map.Entry<Integer, Map<String, Object>> row : allRowfmtInfo.entrySet()) {
                // 当前页刷新
                Map<String, Object> rowFmtInfo = new HashMap<>(16);
                Map<String, Object> unitFmt = new HashMap<>(16);
                unitFmt.put(UNITFMT, row.getValue());
                rowFmtInfo.put(CONSTANT_FMTINFO, unitFmt);
                setCustomProperties(CONSTANT_FMTINFO, row.getKey(), rowFmtInfo);
            }
        } else {
            // 单行刷新
            int relativeIndex = rowIndex;

            if (isSplitPage) {
                int pageRows = getEntryState().getPageRows();
                int pageIndex = getEntryState().getCurrentPageIndex();
                // 相对当前页的行索引
                relativeIndex = rowIndex - pageRows * (pageIndex - 1);
            }
            setCustomProperties(CONSTANT_FMTINFO, relativeIndex, getRowFmtInfo(rowIndex));
        }
    }

    /**
     * Sends the format a changed field needs, based on where the field lives. A header field, or a
     * field of another entity, sets a column format once per field name. A unit field of this
     * entry sets a format by unit number or, when tied to a material field, refreshes the row. A
     * material field of this entry refreshes the row for each of its unit editors. Row formats use
     * the page-relative index.
     */
    @SdkInternal
    public void setRowFmtInfo(IDataEntityProperty prop, DynamicObject value, int rowIndex) {
        if (fmtinfoSet == null) {
            fmtinfoSet = new HashSet<String>(16);
        }
        // 是否分页
        int relativeIndex = rowIndex;
        if(isSplitPage()) {
            int pageRows = getEntryState().getPageRows();
            int pageIndex = getEntryState().getCurrentPageIndex();
            // 相对当前页的行索引
            relativeIndex = rowIndex - pageRows * (pageIndex - 1);
        }

        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        String fmtkey = prop.getName();
        // 单据头字段
        if(this.getModel().getDataEntityType().getProperty(fmtkey) != null) {
            // Header unit fields take the material from the model value of their material field.
            if(prop instanceof UnitProp){
                String materielKey = ((UnitProp)prop).getMaterielField();
                DynamicObject materiel  = null;
                if(StringUtils.isNotBlank(materielKey)){
                    materiel = (DynamicObject)this.getModel().getValue(materielKey);
                }
                if (fmtinfoSet.add(fmtkey)) {
                    Map<String, Object> colfmt = getFmtInfo(COLFMT);
                    if (colfmt == null) {
                        clientViewProxy.preInvokeControlMethod(this.getKey(), SET_COLFMTINFO, prop.getName(),FmtInfoUtils.getUnitFmt((UnitProp)prop, value, materiel));
                    }else {
                        colfmt.put(prop.getName(),FmtInfoUtils.getUnitFmt((UnitProp)prop, value, materiel));
                    }
                }
            }
        } else if(!this.getEntryKey().equals(prop.getParent().getName())) {
            // 其他实体中的字段
            if(prop instanceof UnitProp){
                String materielKey = ((UnitProp)prop).getMaterielField();
                DynamicObject materiel = null;
                if (StringUtils.isNotBlank(materielKey)) {
                    if(value == null){
                        materiel = null;
                    }else if (prop.getParent().getProperties().containsKey(materielKey)) {
                        // For another entity, the material comes from the same parent object as
                        // the unit value when the material field is a sibling property. Otherwise
                        // it comes from the model.
                        materiel = value.getParent() == null ? null
                            : (DynamicObject)((IDataEntityProperty)prop.getParent().getProperties().get(materielKey))
                            .getValueFast(value.getParent());
                    } else {
                        materiel = (DynamicObject)this.getModel().getValue(materielKey);
                    }
                }
                if (fmtinfoSet.add(fmtkey)) {
                    Map<String, Object> colfmt = getFmtInfo(COLFMT);
                    if(colfmt == null){
                        clientViewProxy.preInvokeControlMethod(this.getKey(), SET_COLFMTINFO, prop.getName(),FmtInfoUtils.getUnitFmt((UnitProp)prop, value, materiel));
                    }else {
                        colfmt.put(prop.getName(),FmtInfoUtils.getUnitFmt((UnitProp)prop, value, materiel));
                    }
                }
            }

        } else if (this.getEntryKey().equals(prop.getParent().getName())) {
            // 本单据体字段：未绑定物料的单位按编码设置格式，绑定物料的单位刷新行格式
            if (prop instanceof UnitProp) {
                String materiel = ((UnitProp)prop).getMaterielField();
                // A unit without a material field is formatted by its own number. A null unit
                // leaves the formats as they are.
                if (StringUtils.isBlank(materiel)) {
                    if (value == null) {
                        return;
                    }else {
                    	String number = (String)value.get(NUMBER);
                        Map<String,Object> unitfmt = getFmtInfo(UNITFMT);
                        if(unitfmt == null){
                            clientViewProxy.preInvokeControlMethod(this.getKey(), SET_UNITFMTINFO, number, FmtInfoUtils.getUnitFmt((UnitProp)prop, value, null));
                        }else {
                            unitfmt.put(number, FmtInfoUtils.getUnitFmt((UnitProp)prop, value, null));
                        }
                    }
                } else {
                    // Only a real material property triggers a row refresh; otherwise nothing is
                    // sent.
                    if (!(this.getModel().getProperty(materiel) instanceof MaterielProp)) {
                        return;
                    }
                    this.getModel().getProperty(materiel);
                    setCustomProperties(CONSTANT_FMTINFO, relativeIndex, getRowFmtInfo(rowIndex));
                }
            } else if (prop instanceof MaterielProp) {
                java.util.List<FieldEdit> fieldEdits = getChildEdits(prop.getName());
                for (FieldEdit fieldEdit : fieldEdits) {
                    if (fieldEdit instanceof UnitEdit && fieldEdit.getEntryKey().equalsIgnoreCase(this.entryKey)) {
                        setCustomProperties(CONSTANT_FMTINFO, relativeIndex, getRowFmtInfo(rowIndex));
                    }
                }
            }
        }
    }

    /**
     * Records the currency, unit or organisation time-zone format for a chosen value. For this
     * entry's own fields the key is the property name plus the value's number, so each distinct
     * number is handled once; two rows in the same currency send one format. For fields outside
     * the entry, one column format per property name is kept. Formats are stored into fmtinfo when
     * a page was bound, and otherwise sent directly.
     */
    @SdkInternal
    public void setFmtInfo(IDataEntityProperty prop, DynamicObject value) {
        if (fmtinfoSet == null) {
            fmtinfoSet = new HashSet<String>();
        }
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        // 本单据体字段按编码设置格式
        if(this.getEntryKey().equals(prop.getParent().getName())) {
            // A null value has no number to key on, so nothing is recorded.
            if (value == null) {
                return;
            }
            String number = (String) value.get(NUMBER);
            String fmtkey = prop.getName() + "." + number;
            if (fmtinfoSet.add(fmtkey)) {
                if (prop instanceof CurrencyProp) {
                    Map<String,Object> currencyfmt = getFmtInfo(CURRENCYFMT);
                    if(currencyfmt == null){
                        clientViewProxy.preInvokeControlMethod(this.getKey(), "setCurrencyFmtInfo", number,FmtInfoUtils.getCurrencyFmt(value));
                    }else {
                        currencyfmt.put(number, FmtInfoUtils.getCurrencyFmt(value));
                    }
                }else if (prop instanceof UnitProp) {
                    Map<String,Object> unitfmt = getFmtInfo(UNITFMT);
                    if(unitfmt == null){
                        clientViewProxy.preInvokeControlMethod(this.getKey(), SET_UNITFMTINFO, number,FmtInfoUtils.getUnitFmt(value));
                    }else {
                        unitfmt.put(number, FmtInfoUtils.getUnitFmt(value));
                    }
                }else if (prop instanceof OrgProp) {
                    Map<String,Object> timezone = getFmtInfo(TIMEZONE);
                    if(timezone == null){
                        clientViewProxy.preInvokeControlMethod(this.getKey(), "setOrgTimeZone", number,FmtInfoUtils.getTimeZone(value));
                    }else {
                        timezone.put(number, FmtInfoUtils.getTimeZone(value));
                    }
                }
            }
        } else {
            String fmtkey = prop.getName();
            if (fmtinfoSet.add(fmtkey)) {
                Map<String,Object> colfmt = getFmtInfo(COLFMT);
                if (prop instanceof CurrencyProp) {
                    if(colfmt == null){
                        clientViewProxy.preInvokeControlMethod(this.getKey(), SET_COLFMTINFO, prop.getName(),FmtInfoUtils.getCurrencyFmt(value));
                    }else {
                        colfmt.put(prop.getName(),FmtInfoUtils.getCurrencyFmt(value));
                    }
                }else if (prop instanceof UnitProp) {
                    if(colfmt == null){
                        clientViewProxy.preInvokeControlMethod(this.getKey(), SET_COLFMTINFO, prop.getName(),FmtInfoUtils.getUnitFmt(value));
                    }else {
                        colfmt.put(prop.getName(),FmtInfoUtils.getUnitFmt(value));
                    }
                }else if (prop instanceof OrgProp) {
                    if(colfmt == null){
                        clientViewProxy.preInvokeControlMethod(this.getKey(), SET_COLFMTINFO, prop.getName(),FmtInfoUtils.getTimeZone(value));
                    }else {
                        colfmt.put(prop.getName(),FmtInfoUtils.getTimeZone(value));
                    }
                }
            }
        }
    }

    /**
     * Builds client metadata for every flex property of the entry, limited to the flex dimensions
     * actually used by the base data chosen in the given rows. Each flex property reads its base
     * data field through getBasePropertyKey and collects dimension ids across all rows. The ids of
     * each property become one client form meta, keyed by the flex property name.
     */
    protected Map<String, Object> getFlexInfo(DynamicObject[] dataEntitys){
        IDataModel model = view.getModel();
        // 单据体的实体类型
        IDataEntityType entryType = ((ICollectionProperty)model.getProperty(getEntryKey())).getItemType();
        Map<FlexProp, java.util.List<Long>> flexControlPropMap = new HashMap<>();
        Map<String,BasedataProp> basedataProps = new HashMap<>();
        for (IDataEntityProperty prop : entryType.getProperties()) {
            if (prop instanceof FlexProp) {
                flexControlPropMap.put((FlexProp)prop, new ArrayList<>());
            } else if (prop instanceof BasedataProp) {
                basedataProps.put(prop.getName(), (BasedataProp)prop);
            }
        }
        // 收集当前页面的所有弹性域维度
        Map<FlexProp, Set<Long>> flexPropertyIds = new HashMap<>();
        for (FlexProp flexProp : flexControlPropMap.keySet()) {
            Set<Long> ids = flexPropertyIds.get(flexProp);
            if (ids == null || ids.isEmpty()) {
                ids = new HashSet<>();
                flexPropertyIds.put(flexProp, ids);
            }
            BasedataProp baseProp = basedataProps.get(flexProp.getBasePropertyKey());
            BasedataEntityType bdType = (BasedataEntityType)baseProp.getComplexType();
            BasedataEntityType masterBDType = null;
            String flexPropertyKey = bdType.getFlexProperty();
            MasterBasedataProp masterProp;
            // 基础资料未定义弹性域属性时取主数据的
            if (StringUtils.isBlank(bdType.getFlexProperty()) && bdType.getMasteridType() == 2) {
                // Used when the base data type defines no flex property and its masterid type is
                // 2. The key and the lookups then come from the master base data type, through
                // each row's master object.
                masterProp = (MasterBasedataProp)bdType.getProperty(bdType.getMasteridPropName());
                masterBDType = (BasedataEntityType)masterProp.getComplexType();
                flexPropertyKey = masterBDType.getFlexProperty();
            }
            // A missing key is reported to the user, but the scan still runs with the blank key.
            if(StringUtils.isBlank(flexPropertyKey)){
                this.getView().showErrorNotification(String.format(
                        ResManager.loadKDString("基础资料“%1$s（%2$s）”未定义弹性域属性。","EntryGrid_1", BOS_FORM_METADATA, new Object[]{}),
                        bdType.getDisplayName(), bdType.getName()));
            }
            for (DynamicObject rowData :dataEntitys) {
                Object baseData = baseProp.getValue(rowData);
                if(baseData!=null){
                    java.util.List<Long> flexProperties = null;
                    if (masterBDType == null) {
                        flexProperties = FlexService.getBaseUseFlexProperties(baseProp.getBaseEntityId(), ((DynamicObject)baseData).getPkValue(),flexPropertyKey);
                    } else {
                        Object masterObj = ((DynamicObject)baseData).get(bdType.getMasteridPropName());
                        if (masterObj != null) {
                            flexProperties = FlexService.getBaseUseFlexProperties(masterBDType.getName(), ((DynamicObject)masterObj).getPkValue(), flexPropertyKey);
                        }
                    }
                    if(flexProperties != null) {
                        for(Long propId : flexProperties) {
                            ids.add(propId);
                        }
                    }
                }
            }
        }
        String formId = this.getView().getFormShowParameter().getFormId();
        Map<String, Object> flexUI = new HashMap<>(16);
        for (Map.Entry<FlexProp, Set<Long>> entry : flexPropertyIds.entrySet()) {
            Set<Long> properties = entry.getValue();
            CreateFlexMetaArgs args = new CreateFlexMetaArgs(formId, entry.getKey().getName(), entry.getKey().getFlexTypeId(), new ArrayList<>(properties));
            Map<String, Object> map = FlexFormMetaUtils.getClientFormMeta(args);
            // On a mobile view each generated item is rewritten as a card field, with its caption
            // as header and its id as data index. Only the items of the first container are
            // changed.
            if(getView() instanceof IMobileView) {
                java.util.List<Map<String, Object>> items = (java.util.List<Map<String, Object>>)((Map<String, Object>)((java.util.List<Map<String, Object>>)map.get("items")).get(0)).get("items");
                for (Map<String, Object> item : items) {
                    item.put("type", "cardfield");
                    item.put("header", item.get("caption"));
                    item.put("dataIndex", item.get("id"));
                }
            }
            flexUI.put(entry.getKey().getName(), map);
        }

        return flexUI;
    }

    private IFlexBasedataService getFlexBasedataService(FlexProp flexProp) {
        FlexType flexType = FlexEntityMetaUtils.getFlexType(flexProp.getFlexTypeId());
        if (StringUtils.isBlank(flexType.getBasedataService())) {
            return new AbstractFlexBasedataService();
        }
        Class<?> cls = TypesContainer.getOrRegister(flexType.getBasedataService());
        return TypesContainer.createInstance(cls);
    }

    /**
     * Moves one page back only when onFetchPageData agrees. When it shows the save prompt instead,
     * the index stays, and confirmCallBack completes the move if the user continues.
     */
    @KSMethod
    public void previous() {
        AbstractGrid.GridState entryState = getEntryState();
        int currentPageIndex = entryState.getCurrentPageIndex() - 1;
        if (this.onFetchPageData(currentPageIndex, entryState.getPageRows())) {
            entryState.setCurrentPageIndex(currentPageIndex);
            // 设置数据,触发回调
            this.bindPageData(null);
        }
    }

    /**
     * Same guard as previous, for the following page.
     */
    @KSMethod
    public void next() {
        AbstractGrid.GridState entryState = getEntryState();
        int currentPageIndex = entryState.getCurrentPageIndex() + 1;

        if (this.onFetchPageData(currentPageIndex, entryState.getPageRows())) {
            entryState.setCurrentPageIndex(currentPageIndex);
            // 设置数据,触发回调
            bindPageData(null);
        }
    }

    /**
     * Decides whether a page can be shown now. Returns true at once when the model reads from the
     * table cache, or when both the first and the last row of the page are already loaded.
     * Otherwise, unsaved changes trigger a save prompt and false, since fetching another batch
     * would drop them. With no changes, the batch starting at the page's first row is fetched and
     * true is returned.
     */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        EntryInfo entryInfo = this.getModel().getEntryPageInfo(this.entryKey);
        int rowCount = getRowCount();
        int startIndex = (pageIndex - 1) * pageRows;
        int endIndex = Math.min((startIndex + this.getPageRow()),rowCount);
        // 不取总表时, 才考虑分页
        if (getModel().useTableCache() || (entryInfo.inCurrentPage(startIndex) && entryInfo.inCurrentPage(endIndex - 1))) {
            return true;
        }

        // 分页时, 当前页找不到数据, 提示加载下一页
        // 表单数据有改变, 提示先保存
        getModel().getDataEntity(true);
        if (getModel().getDataChanged()) {
            // The page index is appended to the callback id so confirmCallBack knows which page to
            // load, for example cp4 for page 4.
            ConfirmCallBackListener confirmCallBacks =
                new ConfirmCallBackListener(CONTINUE_FETCH_PAGE_DATA + pageIndex, this);
            Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("返回编辑", "EntryGrid_2", BOS_FORM_METADATA, new Object[] {}));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("继续操作", "EntryGrid_3", BOS_FORM_METADATA, new Object[] {}));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = String.format(
                    ResManager.loadKDString("检测到您有更改内容，请先保存再进行操作%s(由于大分录分批处理机制，跨批次编辑将会丢失数据)",
                "EntryGrid_4",BOS_FORM_METADATA, new Object[] {}),"\r\n");
            getView().showConfirm(msg, getModel().getChangeDesc(),
                options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            return false;
        }
        // An empty collection is left alone unless page info shows a start row above 0 that equals
        // the row count; only then are rows fetched.
        DynamicObjectCollection coll = this.getModel().getEntryEntity(this.entryKey);
        if (coll.isEmpty() && (entryInfo == null || entryInfo.getRowCount() == null
                || entryInfo.getStartRowIndex() <= 0
                || entryInfo.getRowCount().intValue() != entryInfo.getStartRowIndex())) {
            // 不需要加载
            return true;
        }
        coll.fetchEntryRows(startIndex, this.getModel().getEntryPageSize());
        return true;
    }

    /**
     * Completes a page move the user confirmed. It parses the page from the callback id, fetches
     * that batch into the collection, marks the owning data dirty so the loaded rows go into the
     * model cache, then binds the page. Any other answer or callback only refreshes the client's
     * paging numbers.
     */
    @SdkInternal
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if (e.getCallBackId().startsWith(CONTINUE_FETCH_PAGE_DATA) && e.getResult() == MessageBoxResult.Yes) {
            // replace removes the cp prefix, so cp12 parses to 12.
            int pageIndex = Integer.parseInt(e.getCallBackId().replace(CONTINUE_FETCH_PAGE_DATA, ""));
            AbstractGrid.GridState entryState = getEntryState();
            int startIndex = (pageIndex - 1) * entryState.getPageRows();
            IDataEntityProperty property = this.getModel().getProperty(this.entryKey);
            DynamicObjectCollection coll = null;
            // A sub-entry's collection comes from the model. A main entry reads its property
            // straight from the data entity.
            if (property instanceof SubEntryProp) {
                coll = this.getModel().getEntryEntity(this.entryKey);
            } else {
                coll = (DynamicObjectCollection)property.getValueFast(this.getModel().getDataEntity());
            }
            if (!coll.isEmpty() || coll.getRootEntity().getDataEntityState().isSplitPage()) {
                EntryInfo entryInfo = this.getModel().getEntryPageInfo(this.entryKey);
                coll.fetchEntryRows(startIndex, entryInfo.getPageSize());
                // 强行将后面的内容加入修改缓存
                if (property instanceof SubEntryProp) {
                    ((DynamicObject)coll.getParent()).getLastDirty().set(0, true);
                    this.getModel().updateCache();
                } else {
                    this.getModel().getDataEntity().getLastDirty().set(0, true);
                    this.getModel().updateEntryCache(coll);
                }
            }
            entryState.setCurrentPageIndex(pageIndex);
            bindPageData(null);
        } else {
            // 更新前端页码数等信息
            this.updateEntryPaginationInfo();
        }
    }

    /**
     * Recomputes the page and sends only the four paging counters, each replaced by 0 when
     * missing, so the client pager matches the server after a cancelled move.
     */
    private void updateEntryPaginationInfo() {
        EntryData entrydata = this.getEntryData();
        if(entrydata == null){
            return;
        }
        Map<String, Object> dataInfo = entrydata.getData();
        if(dataInfo == null){
            return;
        }
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("datacount",dataInfo.get("datacount") == null ? 0 : dataInfo.get("datacount"));
        data.put("pagecount",dataInfo.get("pagecount") == null ? 0 : dataInfo.get("pagecount"));
        data.put("pageindex",dataInfo.get("pageindex") == null ? 0 : dataInfo.get("pageindex"));
        data.put("pagerows",dataInfo.get("pagerows") == null ? 0 : dataInfo.get("pagerows"));
        this.clientViewProxy.invokeControlMethod(this.getKey(), "updatePaginationInfo", data);
    }

    /**
     * Same guard as next and previous, for a chosen page index.
     */
    @KSMethod
    public void setPageIndex(int pageIndex) {
        AbstractGrid.GridState entryState = getEntryState();
        if (this.onFetchPageData(pageIndex, entryState.getPageRows())) {
            entryState.setCurrentPageIndex(pageIndex);
            bindPageData(null);
        }
    }

    /**
     * 获取选中行。包含了所有页（前端可能分页）的所有选中行。
     */
    @KSMethod
    public int[] getSelectRows() {
        AbstractGrid.GridState entryState = getEntryState();
        return entryState.getSelectedRows();
    }

    /**
     * 获取选中行的行索引. 包含了所有页（前端可能分页）的所有选中行。
     *
     * @deprecated 仅供内部使用
     */
    @KSMethod
    @Deprecated
    @SdkInternal
    public long[] getAllSelectRows() {
        AbstractGrid.GridState entryState = getEntryState();
        int[] indexs = entryState.getSelectedRows();
        long[] selectRows = new long[indexs.length];
        for (int i = 0; i < indexs.length; i++) {
            selectRows[i] = indexs[i];
        }
        return selectRows;
    }

    @Override
    @SdkInternal
    public void beginInit() {

    }

    /**
     * Gives every nested field editor this grid's entry key and control key, so each editor can
     * address the entry and grid it sits in.
     */
    @Override
    @SdkInternal
    public void endInit() {
        for (FieldEdit fieldEdit : this.getFieldEdits()) {
            fieldEdit.setEntryKey(this.getEntryKey());
            fieldEdit.setEntryControlKey(this.getKey());
        }
    }

    @Override
    @SdkInternal
    public boolean isInitialized() {
        return false;
    }

    public void fullScreen() {
        clientViewProxy.invokeControlMethod(this.getKey(), "gridFullScreen");
    }

    /**
     * Collapses or expands the grid on the client.
     */
    @KSMethod
    public void setCollapse(boolean iscollapse) {
        clientViewProxy.invokeControlMethod(this.getKey(), "setCollapse", iscollapse);
    }

    /**
     * Sends one column's total to the client and, when configured, copies the sum into the
     * summary-to-field. Earlier queued setFloatButtomData calls of this grid whose map names the
     * same column are dropped first, so only the newest value reaches the client.
     */
    private void callClientAction(String amountKey, EntrySummary entrySummary) {
        Map<String, String> summaryInfo = getSummaryInfo(amountKey);
        int summaryType = summaryInfo.get(SET_FLOAT_BOTTOM) == null ?
                0 : Integer.parseInt(summaryInfo.get(SET_FLOAT_BOTTOM));
        // Only summary types in the SUM to COUNT range show a bottom value. A missing setting
        // parses as 0 and skips straight to the summary-to-field part.
        if (summaryType >= SummaryType.SUM.getValue() && summaryType <= SummaryType.COUNT.getValue()) {
            clientViewProxy.removeInvokeControlMethod(param -> Optional.ofNullable(param)
                    .filter(p -> this.getKey().equals(p.getkey())
                            && "setFloatButtomData".equals(p.getmethodname()))
                    .map(ICallParameter::getargs)
                    .filter(args -> args.length > 0
                            && args[0] instanceof Map
                            && ((Map<?, ?>) args[0]).containsKey(amountKey))
                    .isPresent());
            Map<String, Object> floatButtomDatas = new HashMap<String, Object>();
            Control control = getView().getControl(amountKey);
            // The row count used by COUNT and AVG follows the page or the client filter; see
            // getSumWithFilterRowCount.
            int rowCount = this.getSumWithFilterRowCount();
            floatButtomDatas.put(amountKey, entrySummary.getFormatValue((DecimalEdit)control, rowCount));
            if (summaryType != SummaryType.COUNT.getValue() && !(control instanceof AmountEdit)) {
                floatButtomDatas.put(FLOATBUTTOMDATA_CILENTFORMAT, true); // 非金额类型特殊标志客户端多精度处理
            }
            clientViewProxy.invokeControlMethod(this.getKey(), "setFloatButtomData", floatButtomDatas);
        }

        // 合计到字段处理
        String summaryField = summaryInfo.get(SUMMARY_FIELD);
        if (StringUtils.isNotBlank(summaryField)) {
            // The raw sum, not the bottom value, is written to the target field. The view is
            // refreshed only after model initialisation, and the field's editor is then disabled
            // under the ENTRY_SUM key with row -1.
            this.getModel().setValue(summaryField, entrySummary.getSumValue());
            FormRoot root = (FormRoot)this.getView().getRootControl();
            Control ctl = findControl(summaryField, root.getItems());
            // 模型初始化完成后才刷新控件
            if (ctl instanceof FieldEdit) {
                if (this.getModel().isInitialized()) {
                    getView().updateView(ctl.getKey());
                }
                // 将控件设置为不可填写状态
                ((FieldEdit)ctl).setEnable("ENTRY_SUM", false, -1);
            }
        }
    }

    /**
     * Depth-first search for the first FieldEdit whose property name equals fieldKey. Returns null
     * when there is none.
     */
    private Control findControl(String fieldKey, java.util.List<Control> items) {
        for (Control ctl : items) {
            if ((ctl instanceof FieldEdit) && (((FieldEdit)ctl).getProperty() != null)) {
                if (StringUtils.equals(fieldKey, ((FieldEdit)ctl).getProperty().getName())) {
                    return ctl;
                }
            } else if (ctl instanceof Container) {
                Control subCtl = findControl(fieldKey, ((Container)ctl).getItems());
                if (subCtl != null) {
                    return subCtl;
                }
            }
        }
        return null;
    }

    /**
     * 设置浮动底部的合计数, 只用于设置合计数(底部合计)
     * @param floatButtomData
     * <pre>
     *  案例
     *   floatButtomData比如{"d1":"3","d2":"4","d3":"5"}
     *   <ul>
     *      <li>d1是单据体中一个字段编号
     *      <li>3是要显示的合计的数值
     *   <ul>
     * </pre>
     */
    @KSMethod
    public void setFloatButtomData(Map<String, String> floatButtomData) {
        clientViewProxy.invokeControlMethod(this.getKey(), "setFloatButtomData", floatButtomData);
        // Removing the keys from the pending set stops a later lazy summary pass from overwriting
        // these values.
        removeLazySummaryCtl(floatButtomData);
    }

    @Deprecated
    @KSMethod
    @SdkInternal
    public void setFloatButtomData(Map<String, String> floatButtomData, boolean fromLazySummary) {
        clientViewProxy.invokeControlMethod(this.getKey(), "setFloatButtomData", floatButtomData);
        // When the call comes from the lazy pass itself, the pending set is left for that pass to
        // clear.
        if (fromLazySummary) {
            return;
        }
        removeLazySummaryCtl(floatButtomData);
    }

    /**
     * 批量设置浮动底部的合计项的值, 同上一个方法类似, 只是各列的合计值放在不同Map中存储
     * <pre>
     *  例flotaButtomDatas: [{"d1":"3","d2":"4","d3":"5"},{"f1":"6"},{"f1":"7","f2","8"}]
     *  <ul>
     *    <li>d1d2d3f1f2是单据体中的单据体字段编号
     *    <li>3456 是要显示的合计的数值
     *  </ul>
     * </pre>
     */
    @KSMethod
    public void setFloatButtomData(java.util.List<Map<String, String>> floatButtomDatas) {
        // Sent as one array call. Every key across all maps leaves the pending set.
        clientViewProxy.invokeControlMethod(this.getKey(), "setFloatButtomData", floatButtomDatas.toArray());
        Set<String> keys = new HashSet<String>(10);
        for (Map<String, String> floatData : floatButtomDatas) {
            for (Map.Entry<String, String> it : floatData.entrySet()) {
                keys.add(it.getKey());
            }
        }
        this.removeLazySummaryCtl(keys.toArray(new String[0]));
    }

    /**
     * 延迟计算分录, 如果同一个插件中有很多setValue单据体字段, 将会触发多次分录的合计, 设置合计标记,
     * 在form加载完成后再统一合计
     */
    private Set<String> lazySummaryFields = new HashSet<String>(3);

    private void addLazySummaryCtl(String... ctlKeys) {
        lazySummaryFields.addAll(Arrays.asList(ctlKeys));
    }

    private void clearLazySummaryCtl() {
        lazySummaryFields.clear();
    }

    private void removeLazySummaryCtl(String... ctlKey) {
        lazySummaryFields.removeAll(Arrays.asList(ctlKey));
    }

    private void removeLazySummaryCtl(Map<String, String> floatButtomData) {
        Set<String> keys = new HashSet<String>(10);
        for (Map.Entry<String, String> it : floatButtomData.entrySet()) {
            keys.add(it.getKey());
        }
        lazySummaryFields.removeAll(keys);
    }

    /**
     * 对单据体的数值字段求和
     */
    @Deprecated
    @SdkInternal
    public BigDecimal getSum(String prop) {
        // Adds the column over every row of the whole entry collection, skipping nulls. A column
        // that is not a DecimalProp gives zero. Unlike the summary pass, it ignores filters and
        // paging.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(this.getEntryKey());
        BigDecimal sum = BigDecimal.ZERO;
        DynamicProperty property = entryEntity.getDynamicObjectType().getProperty(prop);
        if (property instanceof DecimalProp) {
            for (DynamicObject row : entryEntity) {
                BigDecimal value = row.getBigDecimal(prop);
                if (value != null) {
                    sum = sum.add(value);
                }
            }
        }
        return sum;
    }

    /**
     * 添加数据绑定监听
     */
    @KSMethod
    public void addDataBindListener(EntryGridBindDataListener listener) {
        this.bindDataListeners.add(listener);
    }

    /**
     * Lets subclasses raise the bind event with their own rows and data map.
     */
    protected void fireBindEntryGridDataEvent(java.util.List<RowDataEntity> rows, Map<String, Object> data,
        int startIndex) {
        EntryGridBindDataEvent e = new EntryGridBindDataEvent(this, rows, data, startIndex);
        this.fireBindEntryGridDataEvent(e);
    }

    /**
     * Each listener runs inside its own trace span named after its class. An exception from one
     * listener stops the ones after it.
     */
    private void fireBindEntryGridDataEvent(EntryGridBindDataEvent e) {
        for (EntryGridBindDataListener listener : this.bindDataListeners) {
            try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN,
                listener.getClass().getName() + ".entryGridBindData")) {
                listener.entryGridBindData(e);
            }
        }
    }

    /**
     * Opens the upload view of the attachment column named by c, for row r. l, when present, is
     * read as a boolean lock flag, and defaults to false.
     */
    @SdkInternal
    public void attachmentClick(Map<String, Object> params) {
        String key = params.get("c").toString();
        int row = (Integer)params.get("r");
        boolean lock = Boolean
            .valueOf(params.get("l") == null ? "false" : params.get("l").toString());

        IAttachmentEdit attachmentEdit = (IAttachmentEdit)this.getView().getControl(key);
        attachmentEdit.openEntryUploadView(row, lock);
    }

    public void switchGridView(EntryViewType entryViewType) {
        clientViewProxy.invokeControlMethod(this.getKey(), "switchGridView", entryViewType.getValue());
    }

    /**
     * 分录操作列事件
     *
     * @param seqOperateKey 序号操作按钮
     */
    @SdkInternal
    public void seqOperationClick(String seqOperateKey) {
        // Handles the row-number column buttons. insertentry adds one row after the focused row,
        // or a new row when none is focused, and selects it. deleteentry removes the focused row.
        // With a client filter on, selection is suspended during the delete, and the selected rows
        // are rebuilt without the focused row and sent to the client.
        int focusRow = -1;
        int rowKey = getEntryState().getFocusRow();
        IDataModel model = getModel();
        switch (seqOperateKey) {
        case "insertentry":
            if (rowKey >= 0) {
                focusRow = model.appendEntryRow(this.entryKey, rowKey, 1)[0];
            } else {
                focusRow = model.createNewEntryRow(this.entryKey);
            }
            this.selectRows(focusRow, true);
            break;
        case "deleteentry":
            int[] rowIndexs = new int[]{rowKey};
            // 前端预处理返回-1场景
            if (rowIndexs.length <= 0 || rowIndexs[0] == -1) {
                break;
            }
            // 有过滤时不由删除行触发选中
            if (stopSelectRow()) {
                this.setStopSelectRow(true);
                model.deleteEntryRows(this.entryKey, rowIndexs);
                this.setStopSelectRow(false);
                int[] selectedRows = getEntryState().getSelectedRows();
                java.util.List<Integer> selectedList = new ArrayList<Integer>();
                for (int r : selectedRows) {
                    // 去除焦点行
                    if (r != getEntryState().getFocusRow() || r == -1) {
                        selectedList.add(r);
                    }
                }
                getEntryState().getState().put("selRows", selectedList.toArray());
                Map<String, Object> selectedDataInfo = new HashMap<>();
                selectedDataInfo.put("selectedRowsCount", selectedList.size());
                clientViewProxy.invokeControlMethod(getKey(), "setSelectedDataInfo", selectedDataInfo);
            } else {
                model.deleteEntryRows(this.entryKey, rowIndexs);
            }
            break;
        default:
            break;
        }
    }

    /**
     * True only outside server filter mode, when the saved filter status says hasFilter is true. A
     * missing value counts as false.
     */
    private boolean stopSelectRow() {
        // 服务端过滤模式不拦截选中行
        if (isServerFilterModle()) {
            return false;
        }
        Map<String, Object> entryFilterStatus = getEntryState().getEntryFilterStatus();
        return entryFilterStatus.get(HAS_FILTER) != null && (Boolean)entryFilterStatus.get(HAS_FILTER);
    }

    /**
     * Sends rowlock with l as the lock flag and r as the row indexes; o is sent empty.
     */
    public void setRowLock(boolean value, int[] rowIndexes) {
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        Map<String, Object> enableMap = new HashMap<String, Object>();
        enableMap.put("o", "");
        enableMap.put("l", value);
        enableMap.put("r", rowIndexes);
        clientViewProxy.invokeControlMethod(this.getKey(), "rowlock", enableMap);
    }

    /**
     * 单据体行allChecked处理
     */
    public void setColAllChecked(String colKey, boolean checked) {
        // Listeners may cancel. Otherwise the column is set on every row of the current page, then
        // the page is rebound and the column header is marked as all checked or unchecked.
        EntryGridColAllCheckedEvent e = new EntryGridColAllCheckedEvent(this, colKey, checked);
        for (EntryGridColAllCheckedListener listener : this.colAllCheckedListeners) {
            try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN,
                listener.getClass().getName() + ".entryGridColAllChecked")) {
                listener.entryGridColAllChecked(e);
            }
        }
        if (e.isCancel()) {
            return;
        }

        int startIndex = this.getEntryData().getStartIndex();
        int endIndex = this.getEntryData().getEndIndex();
        // 批量设置值,禁止批量绑定值, 容易导致死循环
        this.setStopUpdateCell(true);
        // Only the current page window is written; for example rows 100..199 on page 2 with 100
        // page rows.
        for (int i = startIndex; i < endIndex; i++) {
            this.getModel().setValue(colKey, checked, i);
        }
        this.setStopUpdateCell(false);
        // 加载数据, 不选择行
        this.setStopSelectRow(true);
        this.bindPageData(null);
        this.setStopSelectRow(false);
        // 设置单元格全选
        this.setGridColAllValue(colKey, checked);
    }

    private void setGridColAllValue(String colKey, boolean checked) {
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        Map<String, Object> ret = new HashMap<String, Object>();
        ret.put("c", colKey);
        ret.put("v", checked);
        clientViewProxy.invokeControlMethod(this.getKey(), "setGridColAllValue", ret);
    }

    @KSMethod
    public void addColAllCheckedListener(EntryGridColAllCheckedListener listener) {
        colAllCheckedListeners.add(listener);
    }

    /**
     * Opens the column configuration dialog for this grid. The column list from metadata, with
     * frozen columns applied, is merged with the user's stored configuration. The merged list, and
     * the pure metadata list used for reset, go to the dialog as custom parameters, and
     * closedCallBack handles the result.
     */
    @SdkInternal
    public void listFieldsControl(java.util.List<Map<String, Object>> columnsWidthInFrontEnd) {
        String entryId = this.getKey();
        String formId = this.getView().getFormShowParameter().getFormId();
        java.util.List<GridConfigurationRow> gridConfigByMeta = GridConfigRenderUtils.getFieldApInfo(getView(), formId, entryId);
        GridConfigRenderUtils.setListColumnFixed(gridConfigByMeta, getFreezeList());

        GridConfigDAO gridConfigDAO = new GridConfigDAO();
        java.util.List<GridConfigurationRow> gridConfigByDB = gridConfigDAO.getGridConfig(formId, entryId);
        // 合并元数据与用户配置
        java.util.List<GridConfigurationRow> mergedGridConfigurationRows = combineRuntimeMeta(gridConfigByMeta, gridConfigByDB);
        // 弹窗回调
        CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), LIST_FIELDS_CONTROL);
        closeCallBack.setControlKey(this.getKey());
        FormShowParameter parameter = new FormShowParameter();
        // 弹窗表单标识
        parameter.setFormId("ide_gridconfig");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(closeCallBack);
        parameter.setCustomParam("gridConfig", SerializationUtils.toJsonString(mergedGridConfigurationRows));
        parameter.setCustomParam("gridConfigKey", entryId);
        parameter.setCustomParam("entityNum", formId);
        parameter.setCustomParam("sourceType", "entry");
        parameter.setCustomParam("resetGridConfig", SerializationUtils.toJsonString(gridConfigByMeta));
        getView().showForm(parameter);
    }

    /**
     * Applies the dialog result. setConfig stores the user's rows; reset renders the metadata
     * layout and deletes the stored rows. In both cases the grid named by gridConfigKey is rebound
     * against the current data entity. A null result changes nothing.
     */
    @Override
    @SdkInternal
    public void closedCallBack(ClosedCallBackEvent evt) {
        if (LIST_FIELDS_CONTROL.equalsIgnoreCase(evt.getActionId())) {
            IFormView view = evt.getView();
            Map<String, Object> result = (Map<String, Object>)evt.getReturnData();

            if (result != null) {
                String action = (String)result.get("action");

                // 获取用户选择的数据
                GridConfigDAO gridConfigDAO = new GridConfigDAO();
                String entryKey = (String)result.get("gridConfigKey");

                if ("setConfig".equals(action)) {
                    String gridConfigStr = (String)result.get("gridConfig");
                    java.util.List<GridConfigurationRow> configRows = SerializationUtils.fromJsonStringToList(gridConfigStr, GridConfigurationRow.class);

                    // 覆盖更新
                    gridConfigDAO.saveGridConfig(view.getFormShowParameter().getFormId(), entryKey, configRows);

                }else if ("reset".equals(action)) {
                    String gridConfigStr = (String)result.get("resetGridConfig");
                    java.util.List<GridConfigurationRow> resetGridConfig = SerializationUtils.fromJsonStringToList(gridConfigStr, GridConfigurationRow.class);

                    // 重置列表
                    GridConfigRenderUtils.renderGridConfig(view, entryKey, resetGridConfig);
                    gridConfigDAO.deleteGridConfig(view.getFormShowParameter().getFormId(), entryKey);
                }

                // 刷新表格
                AbstractGrid grid = (AbstractGrid)view.getControl(entryKey);
                grid.bindData(new BindingContext(view.getModel().getDataEntity()));
            }
        }
    }

    @SdkInternal
    public void postColsInfo(java.util.List<Map<String, Object>> listColumns) {
    }

    /*
     * 分录过滤变化后回调
     */
    @SdkInternal
    public void entryFilterChanged(java.util.List<Map<String, Object>> entryFilterArgs) {
        // Handles a client filter change. Listeners may cancel the recomputation. Only the first
        // argument map is read: reset false marks the filter as active, and rk gives the visible
        // row indexes that calculateSum and getSumWithFilterRowCount use for totals.
        EntryFilterChangedEvent event = new EntryFilterChangedEvent(this, entryFilterArgs);
        this.fireEntryFilterChangedEvent(event);
        if (event.isCancelSum()) {
            return; // 取消
        }
        // 记住最后过滤值, 合计时重新过滤
        Map<String, Object> argsMap = entryFilterArgs.get(0);
        AbstractGrid.GridState entryState = getEntryState();
        Map<String, Object> entryFilter = entryState.getEntryFilter();
        entryFilter.put("entryFilterChanged", !((Boolean)argsMap.get("reset")));
        entryFilter.put("filterRowIndexs", argsMap.get("rk"));
        entryState.setEntryFilter(entryFilter);

        // 单据体过滤后重新计算合计
        summary();
    }

    /*
     * 保存分录过滤状态
     */
    @SdkInternal
    public void setFilterStatus(java.util.List<Map<String, Object>> entryFilterArgs) {
        // Keeps hasFilter from the first argument map in the grid state. stopSelectRow reads it
        // during row deletion.
        Map<String, Object> argsMap = entryFilterArgs.get(0);
        AbstractGrid.GridState entryState = getEntryState();
        Map<String, Object> map = entryState.getEntryFilterStatus();
        map.put(HAS_FILTER, argsMap.get(HAS_FILTER));
        entryState.setEntryFilterStatus(map);
    }

    public void addFilterChangedListener(EntryFilterChangedListener listener) {
        filterChangedListeners.add(listener);
    }

    /*
     * 分录过滤变化后回调
     */
    private void fireEntryFilterChangedEvent(EntryFilterChangedEvent event) {
        for (EntryFilterChangedListener listener : filterChangedListeners) {
            try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN,
                listener.getClass().getName() + ".entryFilterChanged")) {
                listener.entryFilterChanged(event);
            }
        }
    }

    /**
     * Adds a row after row r when the client moves past it, selects the new row and asks the
     * client to start editing it. The page-cache flag BOS.setRowDataByNumberAutoAddRow set to
     * false turns this off. An empty append result also stops it.
     */
    public void handleGotoNextRow(Map<String, Object> params) {
        boolean addRowDisabled = "false".equals(getView().getPageCache().get("BOS.setRowDataByNumberAutoAddRow"));
        if (addRowDisabled) {
            return;
        }
        int rowKey = (Integer)params.get("r");
        IDataModel model = getModel();
        int[] focusRow = model.appendEntryRow(this.entryKey, rowKey, 1);
        if (focusRow.length == 0) {
            return;
        }
        this.selectRows(focusRow[0], true);

        // 聚焦
        Map<String, Object> nextRowMap = new HashMap<>();
        nextRowMap.put("r", focusRow[0]);
        clientViewProxy.invokeControlMethod(this.getKey(), "cellStartEdit", nextRowMap);
    }

    /**
     * Working state for one column total during a summary pass. It holds the pending key, the row
     * field read for values, the currency field, the raw sum, the bottom value by summary type,
     * the currency or unit object used for formatting, and a lazily built user format.
     */
    private static class EntrySummary {
        // 唯一标识
        private String key;
        private String amountFieldKey;
        private String currencyKey;
        private BigDecimal sumValue;
        private BigDecimal floatButtomSumValue;
        private int summary;
        private DynamicObject controlDynObj;
        private FormatObject formatObject;

        public String getAmountFieldKey() {
            return this.amountFieldKey;
        }

        public String getKey() {
            return this.key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setAmountFieldKey(String amountFieldKey) {
            this.amountFieldKey = amountFieldKey;
        }

        public String getCurrencyKey() {
            return this.currencyKey;
        }

        public void setCurrencyKey(String currencyKey) {
            this.currencyKey = currencyKey;
        }

        public BigDecimal getSumValue() {
            return this.sumValue;
        }

        public void setSumValue(BigDecimal sumValue) {
            this.sumValue = sumValue;
        }

        public BigDecimal getFloatButtomSumValue() {
            return this.floatButtomSumValue;
        }

        public void setFloatButtomSumValue(BigDecimal floatButtomSumValue) {
            this.floatButtomSumValue = floatButtomSumValue;
        }

        public DynamicObject getControlDynObj() {
            return this.controlDynObj;
        }

        public void setControlDynObj(DynamicObject controlDynObj) {
            this.controlDynObj = controlDynObj;
        }

        public int getSummary() {
            return summary;
        }

        public void setSummary(int summary) {
            this.summary = summary;
        }

        /**
         * The format object of the current user, kept by this summary only: the caller sets the
         * currency symbol and precision on it, so it is not shared with other requests.
         */
        private FormatObject getCurrentFormatObject() {
            return this.getFormatObject();
        }

        /**
         * Built from the user's format settings on first use and kept for the life of this summary
         * only.
         */
        private FormatObject getFormatObject() {
            if (this.formatObject == null) {
                IInteService inteService = ServiceFactory.getService(IInteService.class);
                Map<String, Object> fmt = inteService.getUserFormat(RequestContext.get().getCurrUserId());
                this.formatObject = getFormat(fmt);
            }
            return this.formatObject;
        }

        /**
         * Copies the number, time and currency sub-maps of the user format into typed format
         * objects through a JSON round trip, skipping empty maps. The date format is always set,
         * from its string.
         */
        private FormatObject getFormat(Map<String, Object> userFormat) {
            FormatObject result = new FormatObject();
            Map<String, Object> numberFormat = (Map<String, Object>)userFormat.get("numberFormat");
            Map<String, Object> timeFormat = (Map<String, Object>)userFormat.get("timeFormat");
            Map<String, Object> currencyFormat = (Map<String, Object>)userFormat.get("currencyFormat");
            if (!numberFormat.isEmpty()) {
                String fmt = SerializationUtils.toJsonString(numberFormat);
                result.setNumberFormat(
                        SerializationUtils.fromJsonString(fmt, NumberFormatObject.class));
            }

            if (!timeFormat.isEmpty()) {
                String fmt = SerializationUtils.toJsonString(timeFormat);
                result.setTimeFormat(SerializationUtils.fromJsonString(fmt, TimeFormatObject.class));
            }
            if (!currencyFormat.isEmpty()) {
                String fmt = SerializationUtils.toJsonString(currencyFormat);
                result.setCurrencyFormat(
                        SerializationUtils.fromJsonString(fmt, CurrencyFormatObject.class));
            }
            result.setDateFormat(new DateFormatObject(userFormat.get("dateFormat").toString()));

            return result;
        }

        /**
         * COUNT shows the row count alone. AVG divides the bottom sum by the row count to 32
         * decimals, half up; for example 10 over 3 rows gives 3.333... before formatting, and zero
         * rows give 0. A null bottom value shows as an empty string.
         */
        private String getFormatValue(DecimalEdit control, int rowCount) {
            if (control.getSummary() == SummaryType.COUNT.getValue()) {
                // 计数
                return String.valueOf(rowCount);
            }
            BigDecimal value = this.getFloatButtomSumValue();
            if (value == null) {
                // 无合计值, 返回空值
                return "";
            }
            if (control.getSummary() == SummaryType.AVG.getValue()) {
                if (rowCount == 0) {
                    value = BigDecimal.ZERO;
                } else {
                    value = value.divide(new BigDecimal(rowCount), 32, BigDecimal.ROUND_HALF_UP);
                }
            }
            if (control instanceof AmountEdit) {
                return getFormatValueForAmount(value);
            } else {
                return getFormatValueForDecimal(control, value);
            }
        }

        /**
         * only for amountEedit
         */
        private String getFormatValueForAmount(BigDecimal value) {
            // Formats with the user's currency format, using the currency's sign and amount
            // precision. Without a currency object the total shows empty. The symbol and digits
            // are set on this summary's own format object.
            DynamicObject controlDynObj = this.getControlDynObj();
            if ((controlDynObj != null) && (value != null)) {
                FormatObject formatObj = this.getCurrentFormatObject();
                String currencySymbol = controlDynObj.getString("sign");
                int minimumFractionDigits = controlDynObj.getInt(AMTPRECISION);
                formatObj.getCurrencyFormat().setCurrencySymbols(currencySymbol);
                formatObj.getCurrencyFormat().setMinimumFractionDigits(minimumFractionDigits);
                return FormatFactory.get(FormatTypes.Currency).getFormat(formatObj).format(value);
            }

            return "";
        }

        /**
         * Rounds away from zero to the field's scale, or for a QtyEdit to the unit object's
         * precision; for example 3.341 at scale 2 gives 3.35. toPlainString avoids exponent
         * notation.
         */
        private String getFormatValueForDecimal(DecimalEdit control, BigDecimal value) {
            // 普通数字格式化
            DecimalProp property = (DecimalProp)control.getProperty();
            int precision = property.getScale();
            if (control instanceof QtyEdit) {// 数量精度特殊处理
                DynamicObject controlDynObj = this.getControlDynObj();
                if (controlDynObj != null) {
                    precision = controlDynObj.getInt(MEASUREUNITS_PRECISION);
                }
            }
            return value.setScale(precision, BigDecimal.ROUND_UP).toPlainString();
        }
    }

    /**
     * Merges the user's stored column rows with the metadata rows. User rows keep their order, but
     * only when the column still exists in metadata, and they take the metadata caption. Children
     * merge recursively, and metadata columns the user never stored are appended in metadata
     * order. Example: metadata a, b, c with user c, x, a gives c, a, b. If either list is empty,
     * the metadata list is returned unchanged.
     */
    private static java.util.List<GridConfigurationRow> combineRuntimeMeta(java.util.List<GridConfigurationRow> metaGridConfig, java.util.List<GridConfigurationRow> userGridConfig) {
        if (CollectionUtils.isEmpty(metaGridConfig) || CollectionUtils.isEmpty(userGridConfig)) {
            return metaGridConfig;
        }

        // Duplicate field keys in metadata keep the first row. LinkedHashMap keeps metadata order
        // for the appended remainder.
        Map<String, GridConfigurationRow> colsMetaMap =
                metaGridConfig.stream().collect(Collectors.toMap(GridConfigurationRow::getFieldKey, Function.identity(), (o1, o2) -> o1, LinkedHashMap::new));
        java.util.List<GridConfigurationRow> newMeta = new ArrayList<>(metaGridConfig.size());

        for (Iterator<GridConfigurationRow> it = userGridConfig.iterator(); it.hasNext();) {
            GridConfigurationRow userConfig = it.next();
            String fieldKey = userConfig.getFieldKey();
            GridConfigurationRow colMeta = colsMetaMap.get(fieldKey);
            if (colMeta != null) {
                // meta数据为准
                userConfig.setFieldName(colMeta.getFieldName());
                newMeta.add(userConfig);
                java.util.List<GridConfigurationRow> children = colMeta.getChildren();
                userConfig.setChildren(combineRuntimeMeta(children, userConfig.getChildren()));
                colsMetaMap.remove(fieldKey);
            }
        }
        // userConfig中没有列，但是meta中存在
        newMeta.addAll(colsMetaMap.values());
        return newMeta;
    }

    /**
     * Changing the page size always jumps back to page 1. The pager click event fires, and the
     * page is rebound, only when the fetch check allows it.
     */
    @KSMethod
    @Override
    public void setPageRows(int rows) {
        AbstractGrid.GridState entryState = getEntryState();
        int currentPageIndex = 1;
        entryState.setCurrentPageIndex(currentPageIndex);
        entryState.setPageRows(rows);
        if (this.onFetchPageData(currentPageIndex, rows)) {
            firePagerClick(entryState.getCurrentPageIndex(), rows);
            bindPageData(null);
        }
    }

    /**
     * Sets suppressSelectAll in the control metadata sent to the client.
     */
    public void suppressSelectAll() {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("suppressSelectAll", true);
        getView().updateControlMetadata(this.getKey(), item);
    }

    /**
     * Writes pasted or imported cells into the entry. Each input map gives a zero-based row rk and
     * a data map from column to value. Values are grouped by column, missing rows are created,
     * listeners may add query filters, and every reference column is resolved by number after F7
     * and data-permission filtering. Page-cache flags can turn the method off, forbid new rows, or
     * wrap the writes in beginInit and endInit followed by a view refresh.
     */
    public void setRowDataByNumber(java.util.List<Map<String, Object>> rowData) {
        boolean disable = "true".equals(getView().getPageCache().get("BOS.setRowDataByNumberDisable"));
        if (disable || rowData == null || rowData.isEmpty()) return;
        boolean addRowDisabled = "false".equals(getView().getPageCache().get("BOS.setRowDataByNumberAutoAddRow"));
        //服务端过滤排序不让增加行
        boolean isServerFilterModle = isServerFilterModle();
        if(isServerFilterModle) {
            addRowDisabled = true;
        }
        // In server filter mode the raw entry count is used and rows are never added. Otherwise
        // the filtered count is used.
        int entryRowCount = isServerFilterModle ? getModel().getEntryRowCount(this.getEntryKey()) : this.getRowCount();
        int maxRowCount = 0;
        Map<String, java.util.List<Tuple<Integer, Object>>> columnMap = new HashMap<>(16);
        for (Map<String, Object> rowMap : rowData) {
            int rk = (Integer)rowMap.get("rk");
            // Example with 3 rows: rk 4 raises maxRowCount to 5, so 2 rows are created. With new
            // rows forbidden, that input row is skipped instead and maxRowCount falls back to 3.
            maxRowCount = Math.max(rk + 1, maxRowCount);
            if(addRowDisabled && maxRowCount > entryRowCount) {
                // 不可新增遇到新增行直接跳过
                maxRowCount = entryRowCount;
                continue;
            }
            Map<String, Object> colMap = (Map<String, Object>)rowMap.get("data");
            for (Map.Entry<String, Object> columnEntry : colMap.entrySet()) {
                String key = columnEntry.getKey();
                Object value = columnEntry.getValue();
                if (!columnMap.containsKey(key)) {
                    columnMap.put(key, new ArrayList<Tuple<Integer, Object>>(rowData.size()));
                }
                // A null value becomes an empty string, so the cell receives an empty value.
                columnMap.get(key).add(new Tuple<>(rk, value == null ? "" : value));
            }
        }
        // 是否刷新视图
        boolean updateView = "true".equals(getView().getPageCache().get("BOS.setRowDataByNumberUpdateView"));
        if(updateView) {
            getModel().beginInit();
        }
        if (maxRowCount > entryRowCount) {
            getModel().batchCreateNewEntryRow(this.getEntryKey(), maxRowCount - entryRowCount);
        }

        IDataModel model = getModel();
        IDataEntityType entryType = ((ICollectionProperty)model.getProperty(this.getEntryKey())).getItemType();
        EntryGridSetRowDataEvent setRowDataEvent = new EntryGridSetRowDataEvent(this, entryType, columnMap);

        // 触发其它插件的回调
        for (EntryGridSetRowDataListener listener : setRowDataListeners) {
            try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN,
                    listener.getClass().getName() + ".entryGridSetRowDataByNumber")) {
                listener.entryGridSetRowData(setRowDataEvent);
            }
        }

        Map<String, java.util.List<QFilter>> columnQFilter = setRowDataEvent.getQFilters();
        for (IDataEntityProperty prop : entryType.getProperties()) {
            if (!columnMap.containsKey(prop.getName())) {
                continue;
            }
            java.util.List<Tuple<Integer, Object>> rkValues = columnMap.get(prop.getName());
            java.util.List<Object> values = new ArrayList<>(rkValues.size());
            rkValues.forEach(rkValue -> values.add(rkValue.item2));


            boolean isSimpleValue = true;
            // Flex columns are not written. Item class columns are set by number without a lookup.
            // Base data, multi-select base data and bill references are first checked against the
            // allowed records. Every other column is set as a plain value.
            if (prop instanceof FlexProp) {
                continue;
            } else if (prop instanceof ItemClassProp || prop instanceof ItemClassTypeProp) {
                isSimpleValue = false;
            } else if (prop instanceof BasedataProp) {
                // 基础资料
                isSimpleValue = false;
                IDataEntityType dataEntityType = ((BasedataProp)prop).getComplexType();
                if (dataEntityType == null) {
                    // ref 未赋值
                    continue;
                }

                java.util.List<QFilter> qFilterList = new ArrayList<>();
                if (columnQFilter.containsKey(prop.getName())) {
                    qFilterList.addAll(columnQFilter.get(prop.getName()));
                }

                String searchKey = ((BasedataEntityType)dataEntityType).getSearchNumberKey();
                qFilterList.add(new QFilter(searchKey, "in", values));
                qFilterList.addAll(buildRowDataFilter(model, dataEntityType, prop));

                rkValues = preLoadAndFilterRowData(rkValues, searchKey, prop, ((BasedataProp)prop).getDynamicComplexPropertyType(), model, qFilterList);
            } else if (prop instanceof MulBasedataProp) {
                // 多选基础资料
                isSimpleValue = false;
                BasedataEntityType dataEntityType = (BasedataEntityType)((BasedataProp)((MulBasedataProp)prop).getRefBaseProp())
                        .getDynamicComplexPropertyType();

                java.util.List<QFilter> qFilterList = new ArrayList<>();
                if (columnQFilter.containsKey(prop.getName())) {
                    qFilterList.addAll(columnQFilter.get(prop.getName()));
                }

                // Each cell may hold several numbers, split on comma, semicolon or full-width
                // semicolon. Every number goes into one in-filter.
                java.util.List<Object> newValues = new ArrayList<>();
                values.forEach(value ->
                        newValues.addAll(Arrays.asList(value.toString().split(",|;|；")))); // 每个编码

                String searchKey = dataEntityType.getSearchNumberKey();
                qFilterList.add(new QFilter(searchKey, "in", newValues));
                qFilterList.addAll(buildRowDataFilter(model, dataEntityType, prop));

                rkValues = preLoadAndFilterRowData(rkValues, searchKey, prop, dataEntityType, model, qFilterList);

            } else if (prop instanceof RefBillProp) {
                isSimpleValue = false;
                IDataEntityType dataEntityType = ((RefBillProp)prop).getComplexType();
                java.util.List<QFilter> qFilterList = new ArrayList<>();
                if (columnQFilter.containsKey(prop.getName())) {
                    qFilterList.addAll(columnQFilter.get(prop.getName()));
                }

                String searchKey = ((BasedataEntityType)dataEntityType).getBillNo();
                qFilterList.add(new QFilter(searchKey, "in", values));
                qFilterList.addAll(buildRowDataFilter(model, dataEntityType, prop));

                rkValues = preLoadAndFilterRowData(rkValues, searchKey, prop, ((RefBillProp)prop).getDynamicComplexPropertyType(), model, qFilterList);
            }

            // 设置单元格
            for (Tuple<Integer, Object> valueTuple : rkValues) {
                Integer rowIndex = valueTuple.item1;
                Object value = valueTuple.item2;
                if (isSimpleValue) {
                    // 普通类型
                    if (prop instanceof TimeProp){
                        // Time values are converted to seconds before they are set.
                        value = TimeProp.timeToSecond(value, prop.getName());
                    }
                    model.setValue(prop.getName(), value, rowIndex);
                } else {
                    model.setItemValueByNumber(prop.getName(), value.toString(), rowIndex);
                }
            }
        }
        if(updateView) {
            // 提交更改
            getModel().endInit();
            // 刷新单据体
            getView().updateView(this.entryKey);
        }
    }

    /**
     * Adds the filters the field's F7 lookup would apply, then the current user's data-permission
     * rule for this field on this form's entity.
     */
    private java.util.List<QFilter> buildRowDataFilter(IDataModel model, IDataEntityType dataEntityType, IDataEntityProperty prop) {
        java.util.List<QFilter> qFilterList = new ArrayList<>();
        if (prop instanceof BasedataProp || prop instanceof MulBasedataProp) {
            // 基础资料
            java.util.List<QFilter> fieldFilters = FilterUtil.buildBaseDataF7QFilters(
                    (IBasedataField)prop, model, null, dataEntityType.getName(),
                    new ArrayList<>(), "47150e89000000ac",  true);
            qFilterList.addAll(fieldFilters);

        } else if (prop instanceof RefBillProp) {
            // 单据引用
            java.util.List<QFilter> fieldFilters = FilterUtil.buildRefBillF7QFilters(
                    (IRefBillField)prop, model, null, dataEntityType.getName(),
                    new ArrayList<>(), "47150e89000000ac", true);
            qFilterList.addAll(fieldFilters);
        }

        // 数据权限
        PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
        QFilter qfilter = permissionService.getDataRuleForBdProp(
                Long.parseLong(RequestContext.get().getUserId()), null, model.getDataEntityType().getName(), prop.getName());
        qFilterList.add(qfilter);

        return qFilterList;
    }

    /**
     * Loads every record that passes the filters in one batch and keeps the numbers found.
     * Single-value cells whose number was not found become empty, so the cell is cleared.
     * Multi-value cells keep only the found or blank numbers, joined by semicolons; for example
     * A01,A02 with only A01 allowed becomes A01. Blank cells pass through unchanged.
     */
    private java.util.List<Tuple<Integer, Object>> preLoadAndFilterRowData(java.util.List<Tuple<Integer, Object>> rkValues, String searchValueKey, IDataEntityProperty prop,
                                                            DynamicObjectType dataEntityType, IDataModel model, java.util.List<QFilter> qFilterList) {
        // 查询
        Map<Object, DynamicObject> data = model.loadReferenceDataBatch(dataEntityType, qFilterList);
        // 拼 key
        java.util.List<Object> keys = new ArrayList<>();
        for (DynamicObject dynamicObject : data.values()) {
            if (dynamicObject.get(searchValueKey) != null) {
                keys.add(dynamicObject.get(searchValueKey));
            }
        }

        // 过滤
        java.util.List<Tuple<Integer, Object>> newRkValues = new ArrayList<>();
        for (Tuple<Integer, Object> tuple : rkValues) {
            if (StringUtils.isNotBlank(tuple.item2)) {
                if (prop instanceof MulBasedataProp) {
                    // 多选基础资料, 只保留有权限的编码
                    String[] numbers = tuple.item2.toString().split(",|;|；");
                    java.util.List<String> keptNumbers = new ArrayList<>();
                    for (String number : numbers) {
                        if (StringUtils.isBlank(number) || keys.contains(number)) {
                            keptNumbers.add(number);
                        }
                    }
                    newRkValues.add(new Tuple<>(tuple.item1, String.join(";", keptNumbers)));
                } else {
                    if (!keys.contains(tuple.item2)) {
                        // 数据权限过滤后为空串, 需要清空原行数据
                        newRkValues.add(new Tuple<>(tuple.item1, ""));
                    } else {
                        newRkValues.add(tuple);
                    }
                }
            } else {
                newRkValues.add(tuple);
            }
        }
        return newRkValues;
    }

    /**
     * 保存网格视图列宽
     */
    public void saveGridViewWidth(Map<String, Object> setting) throws ParseException {
        // Saves column widths of a grid view into the user's settings. The view id is all keys of
        // setting joined, so a single-key map gives that key. With no stored setting the incoming
        // map is saved as it is. Otherwise the stored JSON is parsed, the view's entry is replaced
        // only if that id is already stored, and the result is written back.
        Set<String> keys = setting.keySet();
        StringBuilder key = new StringBuilder();
        for (String key0 : keys) {
            key.append(key0);
        }
        //视图id
        String viewId = key.toString();
        //数据库存储的视图栏目信息
        UserConfigQuery userConfigQuery = new UserConfigQuery();
        UserConfig userConfig = userConfigQuery.getUserConfig(getSettingKey(), RequestContext.get().getCurrUserId());
        String oldSetting = userConfig.getSetting();
        Map<String, Object> settingMap = new HashMap<String, Object>(setting);
        //数据库为空则存储前台输出信息
        if(StringUtils.isBlank(oldSetting)) {
            this.getModel().setCurrUserSetting(RequestContext.get().getCurrUserId(), this.getSettingKey(),
                    SerializationUtils.toJsonString(settingMap));
            return;
        }
        settingMap = (Map<String, Object>)JSON.parse(oldSetting);
        for (Object entry : settingMap.entrySet()) {
            if (viewId.equals(((Map.Entry<String, Object>)entry).getKey())) {
                settingMap.put(viewId,setting.get(viewId));
            }
        }
        //放回去保存
        JSONObject newSetting = JSONObject.fromObject(settingMap);
        this.getModel().setCurrUserSetting(RequestContext.get().getCurrUserId(), this.getSettingKey(),
                newSetting.toString());
    }


    private String getSettingKey() {
        return this.getView().getFormShowParameter().getSettingKey();
    }

    /**
     * Server-side filter. Merges the client filter into the model's query parameter, filters the
     * entry, keeps the parameter in the page cache for resetWebFilterAndSort, and rebinds without
     * a binding context. An empty filter list, or no query parameter, changes nothing.
     */
    @KSMethod
    public void getGridDataByFilter(java.util.List<Map<String, java.util.List<Object>>> filter) {
        EntryQueryParam entryQueryParam = buildFilterCondition(filter);
        if (entryQueryParam == null) {
            return;
        }
        IDataModel model = view.getService(IDataModel.class);
        model.filterEntry(this.entryKey,entryQueryParam);
        savePageCacheQueryParam(entryQueryParam);
        this.bindData(null);
    }

    /**
     * Same flow for a one-column sort. A blank column or sort style 0 clears the sort.
     */
    @KSMethod
    public void setRowSort(String columnName, int sortStyle) {
        EntryQueryParam entryQueryParam = buildSortRule(columnName,sortStyle);
        IDataModel model = view.getService(IDataModel.class);
        model.filterEntry(this.entryKey,entryQueryParam);
        savePageCacheQueryParam(entryQueryParam);
        this.bindData(null);
    }

    /**
     * Unknown type names are ignored. A known one is sent to the client as control metadata.
     */
    public void setTotalType(String totalType) {
        TotalType totalTypeEnum = TotalType.createTotalType(totalType);
        if (totalTypeEnum != null) {
            Map<String, Object> meta = new HashMap<>(1);
            meta.put("totalType", totalTypeEnum.getValue());

            this.getView().updateControlMetadata(this.key, meta);
        }
    }

    private int getFilterRowCount(){
        IDataModel model = view.getService(IDataModel.class);
        if (this.getEntryKey() == null) {
            // 移动表单中配置的单据体未关联单据体。
            throw new KDBizException(BosErrorCode.bOS,
                    new Object[] {ResManager.loadKDString("移动表单中配置的单据体未关联单据体。", "EntryGrid_0",
                            BOS_FORM_METADATA, new Object[] {})});
        }
        return model.getFilterEntryRowCount(this.getEntryKey());
    }

    private DynamicObject[] getFilterEntryDataEntities(int startIndex, int endIndex) {
        IDataModel model = view.getService(IDataModel.class);
        return model.getFilterEntryRows(this.getEntryKey(), startIndex, endIndex);
    }

    /**
     * Only in server filter mode: tells the client page, through a setPageConfig action, that the
     * grid filters on the server. An earlier queued action of that name is replaced.
     */
    private void setEntryGridPageConfig(){
        if (isServerFilterModle()) {
            Map<String, Object> returnData = new HashMap<>(1);
            returnData.put(IS_SERVERFILTERMODLE,true);
            Map<String, Object> map = new HashMap<>(1);
            map.put("grid", returnData);
            setPageConfigAction(map);
        }
    }

    private void setPageConfigAction(Map<String, Object> configData){
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        proxy.removeAction("setPageConfig");
        Map<String, Object> paraMap = new HashMap<>();
        paraMap.put("config", configData);
        paraMap.put("pageId", view.getPageId());
        proxy.addAction("setPageConfig", paraMap);
    }

    /**
     * True when the model context variable or the page-cache flag says so; the flag is then
     * written to the page cache so later requests skip the parameter lookup. Otherwise the bill
     * parameter's bosentryserverfiltersort value decides, and a missing parameter or field gives
     * false. Any exception is logged and treated as false.
     */
    public boolean isServerFilterModle() {
        try {
            IPageCache pageCache = getView().getPageCache();
            if (Boolean.TRUE.equals(getModel().getContextVariable(MODEL_BOSENTRYSERVERFILTERSORT))
                    || "true".equals(pageCache.get(MODEL_BOSENTRYSERVERFILTERSORT))) {
                // 缓存已开启的服务端过滤排序模式
                pageCache.put(MODEL_BOSENTRYSERVERFILTERSORT, "true");
                return true;
            }
            DynamicObject billParamObj = ParameterReader.getBillParameter(getView().getEntityId());
            if (billParamObj == null || !billParamObj.getDataEntityType().getProperties().containsKey(BOS_SERVERFILTERMODLE))
                return false;
            return billParamObj.getBoolean(BOS_SERVERFILTERMODLE);
        } catch (Exception e) {
            log.error("判断当前表单是否开启后端过滤排序模式异常：", e);
            return false;
        }
    }

    /**
     * Updates the model's entry query parameter in place from the client filter list. For each
     * field, its old filter items are removed. New ones are added unless the first map's Value
     * list is empty, which resets every listed field. A field with no value only loses its filter.
     * Several values make one list item instead of a single value.
     */
    private EntryQueryParam buildFilterCondition(java.util.List<Map<String, java.util.List<Object>>> filterList){
        if (CollectionUtils.isEmpty(filterList))
            return null;
        EntryQueryParam param = getModel().getEntryQueryParam(this.entryKey);
        if (param == null) {
            return null;
        }
        // 清除本次过滤数据
        boolean isReset = false;
        if (filterList.get(0).get(FILTER_VALUE).isEmpty()) {
            isReset = true;
        }
        for (Map<String, java.util.List<Object>> map : filterList) {
            String fieldName = map.get(FILTER_FIELDNAME).get(0).toString();
            java.util.List<EntryFilterItemInfo> itemInfoList = param.getFilterItems();
            if (itemInfoList == null) {
                itemInfoList = new ArrayList<>(10);
            }
            if (!itemInfoList.isEmpty()) {
                for (Iterator<EntryFilterItemInfo> iterator = itemInfoList.iterator(); iterator.hasNext();) {
                    EntryFilterItemInfo itemInfo = iterator.next();
                    String oldFieldName = itemInfo.getPropName();
                    if (fieldName.equals(oldFieldName)) {
                        iterator.remove();
                    }
                }
            }

            if (!isReset) {
                String compareTypeId = map.get(FILTER_COMPARE).get(0).toString();
                if (CollectionUtils.isEmpty(map.get(FILTER_VALUE)) || map.get(FILTER_VALUE).get(0) == null) {
                    continue;
                }
                // 重新封装
                EntryFilterItemInfo newItemInfo = new EntryFilterItemInfo(
                        fieldName, map.get(FILTER_VALUE).get(0).toString(), compareTypeId);
                if (map.get(FILTER_VALUE).size() > 1) {
                    newItemInfo = new EntryFilterItemInfo(fieldName, map.get(FILTER_VALUE), compareTypeId);
                }
                IDataEntityProperty property = getModel().getProperty(fieldName);
                newItemInfo.setDisplayProps(EntityTypeUtil.getBasedataDisplayProps(property));
                itemInfoList.add(newItemInfo);
            }
        }
        return param;
    }

    /**
     * Replaces all sort items with one item for this column. A blank name or style 0 leaves the
     * sort empty.
     */
    private EntryQueryParam buildSortRule(String fieldName, int sortStyle){
        EntryQueryParam param = getModel().getEntryQueryParam(this.entryKey);
        if (param == null) {
            return null;
        }
        java.util.List<EntrySortItemInfo> itemInfoList = null;
        if (StringUtils.isNotBlank(fieldName) && sortStyle != 0) {
            itemInfoList = new ArrayList<>(1);
            EntrySortItemInfo sortItemInfo = new EntrySortItemInfo();
            sortItemInfo.setSortColumnName(fieldName);
            sortItemInfo.setSortStyle(sortStyle);

            IDataEntityProperty property = getModel().getProperty(fieldName);
            sortItemInfo.setDisplayProps(EntityTypeUtil.getBasedataDisplayProps(property));
            itemInfoList.add(sortItemInfo);
        }
        param.setSortItems(itemInfoList);
        return param;
    }
    /**
     * Row keys of all filtered rows, or null when none pass, in which case
     * isCountFloatButtomSumValue counts no row.
     */
    private java.util.List<Integer> getFilterRkList() {
        IDataModel model = view.getService(IDataModel.class);
        int filterEntryRowCount = model.getFilterEntryRowCount(this.getEntryKey());
        if (filterEntryRowCount <= 0) {
            return null;
        }
        return model.getFilterEntryRowKeys(this.getEntryKey(),0,filterEntryRowCount);
    }

    /**
     * 根据页面缓存的过滤排序规则重置最新的前后端过滤排序规则
     */
    private void resetWebFilterAndSort() {
        // After a rebind in filter-and-sort mode, replays the cached filter and sort on the
        // client, sending each filter as k, v and cp. Outside that mode the client filter and sort
        // are cleared and the cached rule is dropped. Nothing happens when no rule is cached or it
        // has nothing to apply.
        EntryQueryParam queryParamPageCache = this.getPageCacheQueryParam();
        if (queryParamPageCache == null || !queryParamPageCache.needFilterAndSort()) {
            return;
        }
        if (this.getModel().isFilterAndSortModel(this.entryKey)) {
            java.util.List<EntryFilterItemInfo> filterItems = queryParamPageCache.getFilterItems();
            if (!CollectionUtils.isEmpty(filterItems)) {
                java.util.List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(filterItems.size());
                for (EntryFilterItemInfo itemInfo : filterItems) {
                    Map<String, Object> filterMap = new HashMap<String, Object>();
                    filterMap.put("k", itemInfo.getPropName());
                    filterMap.put("v", this.filterItemInfoValueHandle(itemInfo));
                    filterMap.put("cp", Collections.singletonList(itemInfo.getCompareType()));
                    list.add(filterMap);
                }
                this.callClientActionResetFilter(list);
            }
            java.util.List<EntrySortItemInfo> sortItems = queryParamPageCache.getSortItems();
            if (!CollectionUtils.isEmpty(sortItems)) {
                Map<String, Object> sortMap = new HashMap<String, Object>(sortItems.size());
                for (EntrySortItemInfo sortItem : sortItems) {
                    sortMap.put(sortItem.getSortColumnName(), sortItem.getSortStyle());
                }
                this.callClientActionSetGridSorting(sortMap);
            }
        } else {
            java.util.List<EntryFilterItemInfo> filterItems = queryParamPageCache.getFilterItems();
            if (!CollectionUtils.isEmpty(filterItems)) {
                this.callClientActionResetFilter(new Object[0]);
            }
            java.util.List<EntrySortItemInfo> sortItems = queryParamPageCache.getSortItems();
            if (!CollectionUtils.isEmpty(sortItems)) {
                this.callClientActionSetGridSorting(new Object[0]);
            }
            this.removePageCacheQueryParam();
        }
    }

    /**
     * 设置排序规则的前端action
     */
    private void callClientActionSetGridSorting(Object parameter) {
        // Any queued call of the same method is removed first, so the client gets one sort call
        // per response.
        clientViewProxy.removeInvokeControlMethod(this.getKey(), CLIENTACTIONS_SETGRIDSORTING);
        clientViewProxy.invokeControlMethod(this.getKey(), CLIENTACTIONS_SETGRIDSORTING, parameter);
    }

    /**
     * 重置过滤规则的前端action
     */
    private void callClientActionResetFilter(Object parameter) {
        // Any queued reset is removed first, so the client gets one filter reset per response.
        clientViewProxy.removeInvokeControlMethod(this.getKey(), CLIENTACTIONS_RESETFILTER);
        clientViewProxy.invokeControlMethod(this.getKey(), CLIENTACTIONS_RESETFILTER, parameter);
    }

    /**
     * 处理过滤规则value值
     */
    private Object filterItemInfoValueHandle(EntryFilterItemInfo itemInfo) {
        // Returns the value as the list the client filter expects. A list stays a list, except for
        // a DateEdit, whose values are joined by commas into one element; x and y become x,y. A
        // single value is wrapped in a one-element list.
        Control control = getView().getControl(itemInfo.getPropName());
        if (itemInfo.getValue() instanceof java.util.List) {
            java.util.List itemInfoList = (java.util.List)itemInfo.getValue();
            if (control instanceof DateEdit) {
                StringBuilder strBuilder = new StringBuilder();
                for (int i = 0; i < itemInfoList.size(); i++) {
                    strBuilder.append(itemInfoList.get(i));
                    // 拼接","
                    if (i < (itemInfoList.size() - 1)) {
                        strBuilder.append(",");
                    }
                }
                return Collections.singletonList(strBuilder);
            } else {
                return itemInfoList;
            }
        }
        return Collections.singletonList(itemInfo.getValue());
    }

    /**
     * 过滤排序规则保存到页面缓存
     */
    private void savePageCacheQueryParam(EntryQueryParam queryParam) {
        IPageCache pageCache = getView().getPageCache();
        pageCache.put(this.getPageCacheQueryParamKey(), SerializationUtils.toJsonString(queryParam));
    }

    /**
     * 从页面缓存移除过滤排序规则
     */
    private void removePageCacheQueryParam() {
        IPageCache pageCache = getView().getPageCache();
        pageCache.remove(this.getPageCacheQueryParamKey());
    }

    /**
     * 从页面缓存获取过滤排序规则
     */
    private EntryQueryParam getPageCacheQueryParam() {
        IPageCache pageCache = getView().getPageCache();
        String str = pageCache.get(this.getPageCacheQueryParamKey());
        if (str == null) {
            return null;
        }
        return SerializationUtils.fromJsonString(str, EntryQueryParam.class);
    }

    /**
     * 获取页面缓存过滤排序规则的key值
     */
    private String getPageCacheQueryParamKey() {
        // One key per entry; entry e1 uses entryQueryParam.e1.
        return ENTRY_QUERYPARAM + "." + this.entryKey;
    }

    /**
     * 获取分录过滤后的行数
     */
    private int getSumWithFilterRowCount() {
        // Row count used by COUNT and AVG, starting from the filtered row count. With
        // sumWithFilter on a paged grid it is the current page's size; for example 50 on the last
        // page of 250 rows with 100 per page, if getPageRow() gives 100. An active client filter
        // overrides both with the number of visible row indexes. Server filter mode keeps the
        // filtered count.
        int rowCount = getRowCount();
        AbstractGrid.GridState entryState = getEntryState();
        Map<String, Object> entryFilter = entryState.getEntryFilter();
        if (!isServerFilterModle() && isSumWithFilter() && this.isNeedPaged()) {
            int startIndex = (entryState.getCurrentPageIndex() - 1) * entryState.getPageRows();
            int endIndex = Math.min(startIndex + this.getPageRow(), this.getRowCount());
            endIndex = Math.max(startIndex, endIndex);
            rowCount = endIndex - startIndex;
        }
        if (!isServerFilterModle() && isClientEntryFilterChanged()) {
            rowCount = ((java.util.List<Integer>)entryFilter.get("filterRowIndexs")).size();
        }
        return rowCount;
    }

    /**
     * 判断客户端过滤是否生效
     */
    private boolean isClientEntryFilterChanged() {
        // True only when sumWithFilter is on and the last client filter change was not a reset.
        Map<String, Object> entryFilter = getEntryState().getEntryFilter();
        return isSumWithFilter() && (entryFilter.get("entryFilterChanged") instanceof Boolean)
                && (Boolean)entryFilter.get("entryFilterChanged");
    }
}
