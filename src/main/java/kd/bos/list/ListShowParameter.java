/*
 * Holds the settings used to open a list form, or a lookup list (F7) when the lookup flag is set.
 * These settings include filters, org isolation, preselected rows, linked-query keys and display
 * flags, and the getters marked with property attributes expose them as the parameter's
 * properties. The bill form id ties it together: it supplies the service app id, the list form id
 * and config, the toolbar, the setting key and the identify form id. getFormConfigFromMeta settles
 * the form id and config. createClientConfig then builds the client map through getClientConfig
 * and setClientCfg and appends control entries under metas.items.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DefaultValueAttribute;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.param.AppParam;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.QingCachedFilterParameter;
import kd.bos.form.QingCachedFormParameter;
import kd.bos.form.QingCachedListFormParameter;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.lang.Lang;
import kd.bos.list.query.QueryFactory;
import kd.bos.param.ParameterReader;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.tree.TreeFilterParameter;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * Most getters carry property attributes, and the scripting annotations mark the members callable
 * from script; the plain fields below hold the values those accessors read and write.
 */
@KSObject
@SdkPublic
public class ListShowParameter extends FormShowParameter {

    private static final long serialVersionUID = 1L;

    private static final String CAPTION = "caption";

    private static final String BOS_FORM_METADATA = "bos-form-metadata";

    private static final String ITEMS = "items";

    private static final String METAS = "metas";

    /**
     * Created in the constructor, but the setter accepts null, so getSelectedEntity,
     * setSelectedEntity and createQingCachedFormParameter each check for null before using it.
     */
    private ListFilterParameter listFilterParameter;

    /**
     * Starts null and is created lazily by getTreeFilterParameter; the setter ignores null, so
     * once read it is never null again.
     */
    private TreeFilterParameter treeFilterParameter;

    private String filterSchemeId;

    private String searchKeyword;

    private long useOrgId;

    /**
     * Starts as an empty list; setUseOrgIds replaces the whole list rather than copying into it.
     */
    private List<Long> useOrgIds = new ArrayList<>(10);

    private String mutilListUseOrgId;

    private String isolationOrgFieldKey;

    private boolean showFilter;

    private boolean isolationOrg;

    private boolean showQuickFilter;

    private String filterObjectId;

    private List<SqlParameter> sqlParams;

    private boolean showUsed;

    private boolean showApproved;

    private boolean lookUp;

    /**
     * Defaults to true in the constructor; when false, createClientConfig adds an f7selectedlistap
     * entry and marks the bill list with ismul false.
     */
    protected boolean multiSelect;

    private boolean mustInput;

    /**
     * Package-visible; setSelectedRows clears and refills this same instance, while
     * setListSelectedRowCollection swaps in another one.
     */
    ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();

    /**
     * These control keys are the ids written into the client metadata items by createClientConfig
     * and createToolBar.
     */
    public static final String BILLLISTID = "billlistap";

    public static final String FILTERCONTAINERID = "filtercontainerap";

    public static final String TOOLBARID = "toolbarap";

    public static final String F7SELECTEDLISTID = "f7selectedlistap";

    private ListUserOption listUserOption;

    private Long billTypeId;

    private String linkQueryDescription;

    private LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();

    private SelectedRowCondition selectedRowCondition;

    /**
     * When false, createClientConfig adds an "isshowdisabled" entry with vi 7 to the metadata
     * items.
     */
    private boolean isF7ClickByFilter = false;

    private int f7Style;

    /**
     * archiveKey is declared further down with an initial value of "", so this getter returns ""
     * rather than null until it is set.
     */
    @SimplePropertyAttribute
    public String getArchiveKey() {
        return archiveKey;
    }

    public void setArchiveKey(String archiveKey) {
        this.archiveKey = archiveKey;
    }

    /**
     * Starts true to match the DefaultValueAttribute on isLoadData.
     */
    private boolean loadData = true;

    private boolean sqlQuery = false;

    private String archiveKey = "";

    /**
     * When false, createClientConfig adds a "userfavorite_flex" entry with vi 7 to the metadata
     * items.
     */
    private boolean showFrequent;

    /**
     * Protected and possibly blank; nearly every derived value in this class checks or
     * concatenates it.
     */
    protected String billFormId;

    @SimplePropertyAttribute(name = "LoadData")
    @DefaultValueAttribute("true")
    public boolean isLoadData() {
        return loadData;
    }

    public void setLoadData(boolean isLoadData) {
        this.loadData = isLoadData;
    }

    @SimplePropertyAttribute(name = "SqlQuery")
    public boolean isSqlQuery() {
        return sqlQuery;
    }

    public void setSqlQuery(boolean isSqlQuery) {
        this.sqlQuery = isSqlQuery;
    }

    @SimplePropertyAttribute(name = "isF7ClickByFilter")
    @SdkInternal
    public boolean isF7ClickByFilter() {
        return isF7ClickByFilter;
    }

    @SdkInternal
    public void setF7ClickByFilter(boolean isF7ClickByFilter) {
        this.isF7ClickByFilter = isF7ClickByFilter;
    }

    @SimplePropertyAttribute(name = "ShowFrequent")
    @SdkInternal
    public boolean isShowFrequent() {
        return showFrequent;
    }

    @SdkInternal
    public void setShowFrequent(boolean isShowFrequent) {
        this.showFrequent = isShowFrequent;
    }

    @KSMethod
    @SimplePropertyAttribute(name = "F7Style")
    @SdkInternal
    public int getF7Style() {
        return f7Style;
    }

    @KSMethod
    @SdkInternal
    public void setF7Style(int f7Style) {
        this.f7Style = f7Style;
    }

    /**
     * Resolution order: the "ServiceAppId" custom param first, then super when no bill form id is
     * set, then the app id of the bill's form config, with "bos" when that is null. Every path
     * except the super branch goes through convertBOSAppId. For example, with no custom param and
     * a bill config whose app id is null, the result is convertBOSAppId("bos").
     */
    @Override
    public String getServiceAppId() {

        String serviceAppId = this.getCustomParam("ServiceAppId");
        if (StringUtils.isBlank(serviceAppId)) {
            if (StringUtils.isBlank(billFormId)) {
                return super.getServiceAppId();
            }
            FormConfig cfg = FormMetadataCache.getFormConfig(billFormId);
            serviceAppId = cfg.getAppId();
            serviceAppId = (serviceAppId == null) ? "bos" : serviceAppId;
            // The resolved id is cached back into the custom params only when that map is a
            // HashMap; with any other map type the config lookup repeats on every call.
            if (getCustomParams() instanceof HashMap) {
                getCustomParams().put("ServiceAppId", serviceAppId);
            }
        }
        return convertBOSAppId(serviceAppId);

    }

    /**
     * A single-row shortcut: a null pkId leaves the selection empty, because setSelectedRows skips
     * nulls after clearing.
     */
    @KSMethod
    public void setSelectedRow(Object pkId) {
        setSelectedRows(new Object[] {pkId});
    }

    /**
     * Replaces the previous selection, since the collection is cleared first. Null ids are skipped
     * and each row is built with false as its second argument. For example, {1, null, 2} yields
     * two rows. The array itself is iterated directly and must not be null.
     */
    @KSMethod
    public void setSelectedRows(Object[] pkIds) {
        listSelectedRowCollection.clear();
        for (Object pkId : pkIds) {
            if (pkId != null) {
                ListSelectedRow listSelectedRow = new ListSelectedRow(pkId, false);
                listSelectedRowCollection.add(listSelectedRow);
            }
        }
    }

    @SimplePropertyAttribute
    public String getLinkQueryDescription() {
        return linkQueryDescription;
    }

    public void setLinkQueryDescription(String linkQueryDescription) {
        this.linkQueryDescription = linkQueryDescription;
    }

    @SdkInternal
    @ComplexPropertyAttribute
    public SelectedRowCondition getSelectedRowCondition() {
        return selectedRowCondition;
    }

    @SdkInternal
    public void setSelectedRowCondition(SelectedRowCondition selectedRowCondition) {
        this.selectedRowCondition = selectedRowCondition;
    }

    /**
     * 获取列表上选中的表格行信息
     */
    @SdkInternal
    @CollectionPropertyAttribute(collectionItemPropertyType = ListSelectedRow.class)
    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    @SdkInternal
    public void setListSelectedRowCollection(ListSelectedRowCollection listSelectedRowCollection) {
        this.listSelectedRowCollection = listSelectedRowCollection;
    }

    @CollectionPropertyAttribute(collectionItemPropertyType = LinkQueryPkId.class)
    public LinkQueryPkIdCollection getLinkQueryPkIdCollection() {
        return linkQueryPkIdCollection;
    }

    public void setLinkQueryPkIdCollection(LinkQueryPkIdCollection linkQueryPkIdCollection) {
        this.linkQueryPkIdCollection = linkQueryPkIdCollection;
    }

    /**
     * Appends a single-key entry to the linked-query key collection.
     */
    public void addLinkQueryPkId(Object pkId) {
        this.linkQueryPkIdCollection.add(new LinkQueryPkId(pkId));
    }

    /**
     * Appends one entry built from a start and an end long key, rather than a single key.
     */
    @SdkInternal
    public void addLinkQueryPkId(Long startLongPkId, Long endLongPkId) {
        this.linkQueryPkIdCollection.add(new LinkQueryPkId(startLongPkId, endLongPkId));
    }

    /**
     * Defaults: a fresh list filter, isolation by org on, quick filter shown, full filter hidden,
     * empty org-id and filter-object strings, an empty SQL parameter list, and multi-select on.
     */
    public ListShowParameter() {
        this.listFilterParameter = new ListFilterParameter();
        this.showFilter = false;
        this.isolationOrg = true;
        this.showQuickFilter = true;
        this.mutilListUseOrgId = "";
        this.filterObjectId = "";
        this.sqlParams = new ArrayList<>();
        showUsed = false;
        showApproved = false;
        lookUp = false;
        multiSelect = true;// 默认为多选
    }

    /**
     * Reads through to the list filter parameter's select entity, and returns null when no list
     * filter parameter is set.
     */
    @SimplePropertyAttribute
    public String getSelectedEntity() {
        if (this.getListFilterParameter() == null)
            return null;
        return this.getListFilterParameter().getSelectEntity();
    }

    /**
     * Does nothing when the list filter parameter is null, so the value is dropped silently.
     */
    public void setSelectedEntity(String selectEntity) {
        if (this.getListFilterParameter() == null)
            return;
        this.getListFilterParameter().setSelectEntity(selectEntity);
    }

    /**
     * 查询参数集合
     */

    @KSMethod
    @ComplexPropertyAttribute
    public TreeFilterParameter getTreeFilterParameter() {
        // Created on first read so callers can add tree filters without a null check.
        if (this.treeFilterParameter == null)
            this.treeFilterParameter = new TreeFilterParameter();
        return this.treeFilterParameter;
    }

    public void setTreeFilterParameter(TreeFilterParameter treeFilterParameter) {
        if (treeFilterParameter == null)
            return;
        this.treeFilterParameter = treeFilterParameter;
    }

    /**
     * 查询参数集合
     */

    @KSMethod
    @ComplexPropertyAttribute
    public ListFilterParameter getListFilterParameter() {
        return this.listFilterParameter;
    }

    @KSMethod
    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    @KSMethod
    @SimplePropertyAttribute
    public String getFilterSchemeId() {
        return filterSchemeId;
    }

    @KSMethod
    public void setFilterSchemeId(String filterSchemeId) {
        this.filterSchemeId = filterSchemeId;
    }

    /**
     * 搜索关键词
     */

    @KSMethod
    @SimplePropertyAttribute
    public String getSearchKeyword() {
        return this.searchKeyword;
    }

    @KSMethod
    public void setSearchKeyword(String searchKeyword) {
        this.searchKeyword = searchKeyword;
    }

    @KSMethod
    @SimplePropertyAttribute
    public long getUseOrgId() {
        return this.useOrgId;
    }

    @KSMethod
    public void setUseOrgId(long useOrgId) {
        this.useOrgId = useOrgId;
    }

    @KSMethod
    @SimplePropertyAttribute
    @Deprecated
    @SdkInternal
    public String getMutilListUseOrgId() {
        return mutilListUseOrgId;
    }

    @KSMethod
    @Deprecated
    @SdkInternal
    public void setMutilListUseOrgId(String mutilListUseOrgId) {
        this.mutilListUseOrgId = mutilListUseOrgId;
    }

    @KSMethod
    @SimplePropertyAttribute
    public String getIsolationOrgFieldKey() {
        return isolationOrgFieldKey;
    }

    @KSMethod
    public void setIsolationOrgFieldKey(String isolationOrgFieldKey) {
        this.isolationOrgFieldKey = isolationOrgFieldKey;
    }

    @KSMethod
    @SimplePropertyAttribute(name = "ShowFilter")
    public boolean isShowFilter() {
        return this.showFilter;
    }

    @KSMethod
    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    @KSMethod
    @SimplePropertyAttribute(name = "IsolationOrg")
    @DefaultValueAttribute("true")
    public boolean isIsolationOrg() {
        return isolationOrg;
    }

    @KSMethod
    public void setIsolationOrg(boolean isolationOrg) {
        this.isolationOrg = isolationOrg;
    }

    @KSMethod
    @SimplePropertyAttribute(name = "ShowQuickFilter")
    public boolean isShowQuickFilter() {
        return this.showQuickFilter;
    }

    @KSMethod
    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    @SdkInternal
    @SimplePropertyAttribute
    @Deprecated
    public String getFilterObjectId() {
        return filterObjectId;
    }

    @SdkInternal
    @Deprecated
    public void setFilterObjectId(String filterObjectId) {
        this.filterObjectId = filterObjectId;
    }

    @SdkInternal
    @CollectionPropertyAttribute(collectionItemPropertyType = SqlParameter.class)
    public List<SqlParameter> getSqlParams() {
        return sqlParams;
    }

    @SdkInternal
    public void setSqlParams(List<SqlParameter> sqlParams) {
        this.sqlParams = sqlParams;
    }

    @SimplePropertyAttribute(name = "ShowUsed")
    @KSMethod
    public boolean isShowUsed() {
        return this.showUsed;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    @SimplePropertyAttribute(name = "ShowApproved")
    @KSMethod
    public boolean isShowApproved() {
        return showApproved;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    @SimplePropertyAttribute(name = "LookUp")
    @KSMethod
    public boolean isLookUp() {
        return lookUp;
    }

    @KSMethod
    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    /**
     * The enum is kept internally while the accessors expose only its int code; setClientCfg may
     * overwrite it with LookUp.
     */
    private PageMode pageMode = PageMode.Default;

    @SimplePropertyAttribute
    @KSMethod
    public int getPageMode() {
        return pageMode.getPageMode();
    }

    /**
     * The int is mapped back through PageMode.valueOf, so only codes that method accepts can be
     * stored.
     */
    public void setPageMode(int pageMode) {
        this.pageMode = PageMode.valueOf(pageMode);
    }

    @Override
    protected String getViewClass() {
        return "kd.bos.mvc.list.ListView";
    }

    @KSMethod
    @SimplePropertyAttribute
    public String getBillFormId() {
        return billFormId;
    }

    @KSMethod
    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /**
     * Concatenates the form id and the bill form id with "-"; a null bill form id becomes the text
     * "null", for example "bos_list-null".
     */
    @Override
    public String getIdentifyFormId() {
        return getFormId() + "-" + billFormId;
    }

    /**
     * Parses the current user id as a long, so a non-numeric id makes Long.parseLong throw
     * NumberFormatException. It reads this bill form's list options with the config's list user
     * option passed alongside, and wraps the resulting map.
     */
    @SdkInternal
    protected void queryListUserOption(FormConfig listConfig) {
        Map<String, Object> listUserOptions = ParameterHelper.getListOptions(Long.parseLong(RequestContext.get().getUserId()),
            this.getBillFormId(), listConfig.getListUserOption(), null);
        listUserOption = new ListUserOption(listUserOptions);
    }

    /**
     * Picks the list form and merges the bill's list configuration into it; getClientConfig and
     * later steps rely on the form id and config set here.
     */
    @Override
    protected void getFormConfigFromMeta() {
        FormConfig listConfig = null;
        if (!StringUtils.isBlank(billFormId)) {
            listConfig = FormMetadataCache.getListFormConfig(billFormId);
        }
        // An explicit form id is always kept. Otherwise the bill's list form id is used when a
        // list config exists, and "bos_list" when none does.
        if (listConfig != null) {
            if (StringUtils.isBlank(this.getFormId()))
                this.setFormId(listConfig.getListFormId());
            queryListUserOption(listConfig);
        } else {
            if (StringUtils.isBlank(this.getFormId()))
                this.setFormId("bos_list");
        }
        // 动态表单可以没有billFormId
        // 如果指定了表单模板，使用模板中的功能配置
        if (listConfig != null) {
            // Loads the config of the chosen list form and copies onto it the bill's list plugins
            // (appended, not replaced), caption, user option, list and F7 list form ids, show
            // flags and qing view.
            FormConfig config = FormMetadataCache.getFormConfig(this.getFormId());
            config.getPlugins().addAll(listConfig.getPlugins());
            config.setCaption(listConfig.getCaption());
            config.setListUserOption(listConfig.getListUserOption());
            config.setListFormId(listConfig.getListFormId());
            config.setF7ListFormId(listConfig.getF7ListFormId());
            config.setShowTitle(listConfig.isShowTitle());
            config.setShowType(listConfig.getShowType());
            config.setQingView(listConfig.isQingView());
            // The caller's own caption wins; the bill's caption is copied only when none was set.
            if (StringUtils.isBlank(this.getCaption()))
                this.setCaption(listConfig.getCaption().toString());
            config.setAllowDoubleClick(listConfig.isAllowDoubleClick());
            this.setFormConfig(config);
        } else {
            // Without a list config, the base behaviour loads the form config, then the caption is
            // replaced by the entity's display name when a bill form id is present.
            super.getFormConfigFromMeta();
            // 根据实体调整caption
            if (this.getBillFormId() != null) {
                String entityId = FormMetadataCache.getFormConfig(this.getBillFormId()).getEntityTypeId();
                this.getFormConfig().setCaption(EntityMetadataCache.getDataEntityType(entityId).getDisplayName());
            }
        }

    }

    <T> List<T> getListControls(Class<T> classT, FormRoot formRoot) {
        // Walks the form tree depth first and collects every control that is an instance of the
        // given class. A matching container is collected but not descended into, so matches nested
        // inside it are skipped.
        List<T> controlLists = new ArrayList<>();
        for (Control control : formRoot.getItems()) {
            if (classT.isInstance(control)) {
                controlLists.add((T)control);
            } else if (control instanceof Container) {
                getControls(classT, controlLists, (Container)control);
            }
        }
        return controlLists;
    }

    <T> void getControls(Class<T> classT, List<T> controlLists, Container container) {
        // The recursive step of getListControls: it adds matches to the shared result list and
        // descends only into non-matching containers.
        for (Control control : container.getItems()) {
            if (classT.isInstance(control)) {
                controlLists.add((T)control);
            } else if (control instanceof Container) {
                getControls(classT, controlLists, (Container)control);
            }
        }
    }

    /**
     * Reads cached system parameters for a fixed app id and view type under the current request's
     * org, passing null as the first argument and the AppParam's act-book id.
     */
    private static Map<String, Object> getSystemParam() {
        AppParam param = new AppParam();
        param.setAppId("83bfebc800003dac");
        param.setOrgId(RequestContext.get().getOrgId());
        param.setViewType("15");
        Map<String, Object> sysParams = ParameterReader.loadSystemParameterFromCache(null, param.getAppId(),
            param.getViewType(), param.getOrgId(), param.getActBookId());
        return sysParams;
    }

    /**
     * 获取前端调用对象
     */
    protected Map<String, Object> getClientConfig(Map<String, Object> setting) {
        // Starts from the base client config, adds billFormId, and lets setClientCfg change the
        // same map in place.
        Map<String, Object> clientCfg = super.createClientConfig(setting);
        clientCfg.put("billFormId", getBillFormId());
        setClientCfg(clientCfg);
        return clientCfg;
    }

    /**
     * In lookup mode it sets the status to EDIT and isf7 to true, and also switches this
     * parameter's own page mode to LookUp. That change persists, so the pageMode check below then
     * always writes LookUp's code. A Default page mode is never sent.
     */
    @SdkInternal
    protected Map<String, Object> setClientCfg(Map<String, Object> clientCfg) {
        if (this.isLookUp()) {
            clientCfg.put("status", OperationStatus.EDIT.getValue());
            clientCfg.put("isf7", this.isLookUp());
            this.setPageMode(PageMode.LookUp.getPageMode());
        }
        if (pageMode != null && pageMode != PageMode.Default) {
            clientCfg.put("pageMode", pageMode.getPageMode());
        }
        return clientCfg;
    }

    /**
     * 获取前端调用对象
     */
    @Override
    public Map<String, Object> createClientConfig(Map<String, Object> setting) {
        // The caption is read in the current language. Texts 0–2 are the localized suffixes for
        // list, view and query.
        Map<String, Object> clientCfg = getClientConfig(setting);
        LocaleString caption = (LocaleString)clientCfg.get(CAPTION);
        String captionName = caption == null ? "" : toSafeString(caption.getItem(Lang.get().toString()));
        String listExt = ResManager.loadKDString("列表", "ListShowParameter_0", BOS_FORM_METADATA);
        String viewExt = ResManager.loadKDString("视图", "ListShowParameter_1", BOS_FORM_METADATA);
        String queryExt = ResManager.loadKDString("查询", "ListShowParameter_2", BOS_FORM_METADATA);
        // Only a caption that ends with none of the three suffixes is reformatted. For example,
        // with a Chinese caption "销售订单" the template gives "销售订单列表".
        if (StringUtils.isNotBlank(captionName) && endsWithOne(captionName, listExt, viewExt, queryExt) == -1) {
            String newCaption = String.format(ResManager.loadKDString("%s列表", "ListShowParameter_3", BOS_FORM_METADATA), captionName);
            clientCfg.put(CAPTION, new LocaleString(newCaption));
        }
        // Index 0 means the caption already ends with the list suffix, so it is replaced by a
        // single-string LocaleString of the same text. A caption ending in the view or query
        // suffix is left as it was.
        if (StringUtils.isNotBlank(captionName) && endsWithOne(captionName, listExt, viewExt) == 0) {
            clientCfg.put(CAPTION, new LocaleString(captionName));
        }
        // add Toolbar and filtercontainer
        Map<String, Object> metas = (Map<String, Object>)clientCfg.get(METAS);
        // Ensures metas and its items list exist before entries are appended, so later client-side
        // steps always find both keys.
        if (metas == null) {
            metas = new HashMap<>();
            clientCfg.put(METAS, metas);
        }
        List<Map<String, Object>> list = null;
        if (metas.get(ITEMS) == null) {
            list = new ArrayList<>();
        } else {
            list = (List<Map<String, Object>>)metas.get(ITEMS);
        }
        // In single-select mode the selected-rows list entry is added with vi 7.
        if (!isMultiSelect()) {
            Map<String, Object> ctl = new HashMap<>();
            ctl.put("id", F7SELECTEDLISTID);
            ctl.put("vi", 7);
            list.add(ctl);
        }
        if (!isF7ClickByFilter()) {
            Map<String, Object> ctl = new HashMap<>();
            ctl.put("id", "isshowdisabled");
            ctl.put("vi", 7);
            list.add(ctl);
        }
        if (!isShowFrequent()) {
            Map<String, Object> ctl = new HashMap<>();
            ctl.put("id", "userfavorite_flex");
            ctl.put("vi", 7);
            list.add(ctl);
        }
        // The bill list entry's ismul mirrors isMultiSelect. The query type follows the global
        // QueryFactory.isSqlQuery, not this object's sqlQuery field.
        Map<String, Object> billListMap = new HashMap<>();
        billListMap.put("id", BILLLISTID);
        if (!isMultiSelect()) {
            billListMap.put("ismul", false);
        } else {
            billListMap.put("ismul", true);
        }
        if (QueryFactory.isSqlQuery()) {
            billListMap.put("queryType", "SqlQuery");
        }
        // defaultFocus is turned on only when its custom param's text parses as true, ignoring
        // case, for example "TRUE"; any other value adds nothing.
        Object defaultFocus = getCustomParams().get("defaultFocus");
        if (defaultFocus != null && Boolean.parseBoolean(defaultFocus.toString())) {
            billListMap.put("defaultFocus", true);
        }
        list.add(billListMap);
        // A normal list gets the bill's toolbar. A lookup instead gets a filter container entry
        // flagged islk, passing through any downKeyFocus custom param unchanged.
        if (!isLookUp()) {
            addListToolbar(list);
        } else {
            Map<String, Object> ctl = new HashMap<>();
            ctl.put("id", FILTERCONTAINERID);
            ctl.put("islk", true);
            Object downKeyFocus = getCustomParams().get("downKeyFocus");
            if (downKeyFocus != null) {
                ctl.put("downKeyFocus", downKeyFocus);
            }
            list.add(ctl);
        }
        metas.put(ITEMS, list);
        clientCfg.put(METAS, metas);
        // The finished map goes to callBuilderFunc with two suppliers: one asks the builder for a
        // list client config, and the other returns clientCfg as built here.
        return callBuilderFunc(() -> formShowParameterBuilder.createListClientConfig(clientCfg),
            () -> clientCfg);
    }

    /**
     * Turns null into "" so the caption checks in createClientConfig never see null.
     */
    private String toSafeString(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * 返回查找到的数组索引，未找到返回-1
     */
    private int endsWithOne(String src, String... dest) {
        for (int i = 0; i < dest.length; i++) {
            String suffix = dest[i];
            if (suffix != null) {
                if (src.endsWith(suffix)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Without a bill form id no toolbar entry is added, so the list is sent without one.
     */
    @SdkInternal
    protected void addListToolbar(List<Map<String, Object>> list) {
        if (StringUtils.isNotBlank(this.billFormId)) {
            Map<String, Object> toolbar = createToolBar(this.billFormId);
            list.add(toolbar);
        }
    }

    /**
     * Fetches the bill's list toolbar metadata and tags it with the toolbar id only when it has
     * items. An empty toolbar is still added, just without that id.
     */
    private Map<String, Object> createToolBar(String entityId) {
        Map<String, Object> toolBar = FormMetadataCache.getListToolBar(entityId);
        List<Object> items = (List<Object>)toolBar.get(ITEMS);
        if (items != null && !items.isEmpty()) {
            toolBar.put("id", TOOLBARID);
        }
        return toolBar;
    }

    @SimplePropertyAttribute(name = "MultiSelect")
    @DefaultValueAttribute("true")
    @KSMethod
    public boolean isMultiSelect() {
        return this.multiSelect;
    }

    @KSMethod
    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    @SimplePropertyAttribute(name = "MustInput")
    @KSMethod
    public boolean isMustInput() {
        return mustInput;
    }

    @KSMethod
    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /**
     * Settings are keyed per bill form, for example "<billFormId>.ListSetting".
     */
    @Override
    public String getSettingKey() {
        return this.getBillFormId() + ".ListSetting";
    }

    @ComplexPropertyAttribute
    public ListUserOption getListUserOption() {
        return listUserOption;
    }

    public void setListUserOption(ListUserOption listUserOption) {
        this.listUserOption = listUserOption;
    }

    /**
     * Copies the bill form, form, app, caption and custom params, plus the filter scheme and
     * isolation flag. The selected fields, entity, order and QFilters are copied only when a list
     * filter parameter is set.
     */
    @Override
    public QingCachedFormParameter createQingCachedFormParameter() {
        QingCachedListFormParameter qingCachedListFormParameter =
            new QingCachedListFormParameter(this.getBillFormId(), this.getFormId(), this.getAppId(), this.getCaption(),
                this.getCustomParams());
        qingCachedListFormParameter.setFilterSchemeId(this.getFilterSchemeId());
        qingCachedListFormParameter.setIsolationOrg(this.isIsolationOrg());
        if (this.listFilterParameter != null) {
            qingCachedListFormParameter
                .setQingCachedFilterParameter(new QingCachedFilterParameter(this.listFilterParameter.getSelectFields(),
                    this.listFilterParameter.getSelectEntity(), this.listFilterParameter.getOrderBy(),
                    this.listFilterParameter.getQFilters()));
        }
        return qingCachedListFormParameter;
    }

    @SimplePropertyAttribute
    public Long getBillTypeId() {
        return billTypeId;
    }

    public void setBillTypeId(Long billTypeId) {
        this.billTypeId = billTypeId;
    }

    /**
     * Holds the use-org ids as a list, alongside the single useOrgId above.
     */
    @SimplePropertyAttribute
    public List<Long> getUseOrgIds() {
        return useOrgIds;
    }

    public void setUseOrgIds(List<Long> useOrgIds) {
        this.useOrgIds = useOrgIds;
    }
}
