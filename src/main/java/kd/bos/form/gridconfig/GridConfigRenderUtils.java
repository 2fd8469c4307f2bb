/*
 * Builds the column layout that an entry grid on a form sends to its client, and extracts a
 * user-editable column list from the same data. The layout comes from the form's client metadata:
 * the grid's column maps are located, and columns for controls not yet in the metadata are added.
 * Freeze flags and server-side filter operators are applied next, and the user's saved column
 * settings are merged in last before a single createGridColumns call goes through the view's
 * client proxy. getFieldApInfo walks the same metadata the other way, turning visible columns into
 * GridConfigurationRow beans. Dynamic columns and flex split columns are kept in the page cache
 * between requests.
 */
package kd.bos.form.gridconfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.userconfig.UserConfig;
import kd.bos.filter.ListColumnCompareHelper;
import kd.bos.form.ICallParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormUserConfig;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.flex.FlexSplitColsCache;
import kd.bos.form.flex.FlexSplitColumn;
import kd.bos.list.AbstractListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListColumnConfig;
import kd.bos.list.IListColumnGroupConfig;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParameterReader;
import kd.bos.param.constant.UserParaType;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.userconfig.GridConfigDAO;

public class GridConfigRenderUtils {
    /**
     * Key under which the client form metadata and each nested container hold their list of child
     * items, searched recursively by getEntryRuntimeMeta.
     */
    private static final String KEY_ITEMS = "items";
    /**
     * 存放单据体显示设置的表单参数
     */
    public static final String ENTRYFIELD_SETTING = "entryfield_setting";
    /**
     * 是否走的单据体显示设置逻辑
     */
    public static final String SETTING_IN_ENTRY = "setting_in_entry";

    /**
     * Key of a column map's nested sub-column list; used for grouped columns, combined settings
     * and compare operators alike.
     */
    private static final String CHILDREN = "children";
    /**
     * Type name given to the entity tracer when spans are opened in setColumnCompareOperators.
     */
    private static final String TYPE_NAME = "GridConfigUitls";
    /**
     * Tag key under which the field's compare types are recorded on a realtime trace span.
     */
    private static final String SPAN_COMPARETYPES = "compareTypes";
    private static final String SPAN_FIELDNAME = "fieldname";

    /**
     * Only static helpers are offered, so no instance is ever created.
     */
    private GridConfigRenderUtils() {
    }

    /**
     * 表格配置渲染，用于读取前端创建表格列
     *
     * @param view 表单视图对象
     * @param entryId 表格标识
     * @param gridConfigurationRows 表格列配置
     */
    public static void renderGridConfig(final IFormView view, final String entryId,
                                        List<GridConfigurationRow> gridConfigurationRows) {
        // The form id is both the key for the user's grid option parameter and the form whose
        // client metadata is loaded.
        final String formId = view.getFormShowParameter().getFormId();
        DynamicObject parameter =
                ParameterReader.getUserOptionParameter(RequestContext.get().getCurrUserId(), formId,
                        "bos_gridoptiontpl", UserParaType.GRID, entryId);
        // Cell-level summing is the default and is replaced only when the user's grid option
        // parameter exists and has an iscellsum property.
        boolean isCellSum = true;
        if (null != parameter && parameter.containsProperty("iscellsum")) {
            //获取合计方式参数
            isCellSum = parameter.getBoolean("iscellsum");
        }
        //表格配置
        Map<String, Object> configMeta = new HashMap<>(16);
        //合计方式
        configMeta.put("isCellSum", isCellSum);
        //获取冻结列表
        List<Map<String, String>> freezeList = null;
        // Freeze settings can only come from an EntryGrid; for any other control the freeze list
        // stays null.
        Control control = view.getControl(entryId);
        if (control instanceof EntryGrid) {
            freezeList = ((EntryGrid) view.getControl(entryId)).getFreezeList();
        }
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        // Column metadata is built only if there are saved settings, freeze settings or
        // server-side filtering; otherwise the client receives just the summing flag.
        if (!CollectionUtils.isEmpty(gridConfigurationRows) || !CollectionUtils.isEmpty(freezeList)
                || isServerFilterModle(control)) {
            //获取元数据
            Map<String, Object> entryMeta = getEntryRuntimeMeta(formId, entryId);
            // If no item in the metadata has this entry's id and a columns list, nothing is merged
            // and configMeta keeps only isCellSum.
            if (entryMeta != null) {
                // This list is the metadata's own list, so the appends and changes made below
                // alter entryMeta in place.
                List<Map<String, Object>> columnMeta = (List<Map<String, Object>>) entryMeta.get("columns");
                // 设置动态生成的列
                addDynamicCreateColumn(view, entryId, columnMeta);
                // The freeze list is not empty here, but the check keeps the call paired with the
                // freeze data it needs.
                if (!CollectionUtils.isEmpty(freezeList))
                    setListColumnFixed(columnMeta, freezeList);
                //设置列的比较操作符
                if (isServerFilterModle(control))
                    setColumnCompareOperators(view, columnMeta);
                // Merging runs last, so the user's saved order, width, alignment and hide flags
                // override values set by the steps above.
                List<Map<String, Object>> runTimeMeta = mergeConfigAndMeta(columnMeta, gridConfigurationRows);
                entryMeta.put("columns", runTimeMeta);
                configMeta.putAll(entryMeta);
                // Removes any earlier createGridColumns invocation on the proxy for this entry
                // whose first argument is a map carrying columns, so the call below is the only
                // one for this entry that carries columns.
                proxy.removeInvokeControlMethod(param -> Optional.ofNullable(param)
                        .filter(p -> entryId.equals(p.getkey()) && "createGridColumns".equals(p.getmethodname()))
                        .map(ICallParameter::getargs)
                        .filter(args -> args.length > 0 && args[0] instanceof Map
                                && ((Map<?, ?>) args[0]).containsKey("columns"))
                        .isPresent());
            }
        }
        //默认配置 合计方式
        proxy.invokeControlMethod(entryId, "createGridColumns", configMeta);
    }

    /**
     * Loads the user's saved column settings for this form and entry, then renders with them.
     */
    public static void renderGridConfig(final IFormView view, final String entryId) {
        List<GridConfigurationRow> gridConfigurationRows = null;
        IFormUserConfig service = view.getService(IFormUserConfig.class);
        // Without a form user config service the settings are read through GridConfigDAO; with the
        // service they are read from the user config stored under the DAO's key.
        if (service == null) {
            GridConfigDAO gridConfigDAO = new GridConfigDAO();
            gridConfigurationRows = gridConfigDAO.getGridConfig(view.getFormShowParameter().getFormId(), entryId);
        } else {
            String key = GridConfigDAO.buildUserConfigKey(view.getFormShowParameter().getFormId(), entryId);
            UserConfig userConfig = service.loadUserConfig(key);
            // A missing or blank setting yields an empty list, so rendering still runs and depends
            // only on freeze and filter settings.
            if (userConfig != null && !StringUtils.isBlank(userConfig.getSetting())) {
                gridConfigurationRows = SerializationUtils.fromJsonStringToList(userConfig.getSetting(), GridConfigurationRow.class);
            } else {
                gridConfigurationRows = new ArrayList<>();
            }
        }
        renderGridConfig(view, entryId, gridConfigurationRows);
    }

    /**
     * Sends the grid's metadata columns as stored, with no user settings, freezing, dynamic
     * columns or operators applied.
     */
    public static void disableGridConfig(final IFormView view, final String entryId) {
        // 获取元数据
        Map<String, Object> entryMeta = getEntryRuntimeMeta(view.getEntityId(), entryId);
        if (entryMeta != null) {
            List<Map<String, Object>> columnMeta = (List<Map<String, Object>>) entryMeta.get("columns");
            entryMeta.put("columns", columnMeta);
            IClientViewProxy proxy = view.getService(IClientViewProxy.class);
            proxy.invokeControlMethod(entryId, "createGridColumns", entryMeta);
        }
    }

    /**
     * 获取面板内的所有字段及显示顺序
     *
     * @param view
     * @param entryId 单据体标识
     * @return 面板内的所有字段及显示顺序
     */
    public static List<GridConfigurationRow> getFieldApInfo(final IFormView view, final String formId,
                                                            final String entryId) {
        // If the entry is not found, an empty list is used and the result is an empty
        // configuration.
        Map<String, Object> entryMeta = getEntryRuntimeMeta(formId, entryId);
        List<Map<String, Object>> columnMeta =
                entryMeta == null ? new ArrayList<>() : (List<Map<String, Object>>) entryMeta.get("columns");
        // The loop continues past every column except rk and seq, so only those two are removed;
        // the metadata's own list is changed.
        Iterator<Map<String, Object>> iterator = columnMeta.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> colMeta = iterator.next();
            // 排除行号和序号
            Object dataIndex = colMeta.get("dataIndex");
            if (!"rk".equals(dataIndex) && !"seq".equals(dataIndex))
                continue;
            iterator.remove();
        }
        return buildGridConfiguration(view, columnMeta);
    }

    /**
     * Converts column maps into configuration rows. A column is kept only if its vi flags have bit
     * 8 set and also the bit for the view's current status, and nested columns are converted
     * recursively.
     */
    private static List<GridConfigurationRow> buildGridConfiguration(final IFormView view,
                                                                     List<Map<String, Object>> columnMeta) {
        List<GridConfigurationRow> currentFields = new ArrayList<>(columnMeta.size());
        for (int i = 0; i < columnMeta.size(); i++) {
            Map<String, Object> colMeta = columnMeta.get(i);
            // vi must be present and parse as an int, or parsing throws. For example, vi 13
            // (8+4+1) is kept in ADDNEW or VIEW status but skipped in EDIT.
            int visible = Integer.parseInt(colMeta.get("vi").toString());
            if ((visible & 8) == 8) {
                // Bill views also check SUBMIT (bit 16) and AUDIT (bit 32); other forms check only
                // ADDNEW (1), EDIT (2) and VIEW (4). Other statuses are never filtered out.
                if (view instanceof IBillView) {
                    BillOperationStatus billOperationStatus =
                            ((BillShowParameter) view.getFormShowParameter()).getBillStatus();
                    if (billOperationStatus == BillOperationStatus.ADDNEW && (visible & 1) != 1
                            || billOperationStatus == BillOperationStatus.EDIT && (visible & 2) != 2
                            || billOperationStatus == BillOperationStatus.VIEW && (visible & 4) != 4
                            || billOperationStatus == BillOperationStatus.SUBMIT && (visible & 0x10) != 16
                            || billOperationStatus == BillOperationStatus.AUDIT && (visible & 0x20) != 32) {
                        continue;
                    }
                } else {
                    OperationStatus operationStatus = view.getFormShowParameter().getStatus();
                    if (operationStatus == OperationStatus.ADDNEW && (visible & 1) != 1
                            || operationStatus == OperationStatus.EDIT && (visible & 2) != 2
                            || operationStatus == OperationStatus.VIEW && (visible & 4) != 4) {
                        continue;
                    }
                }

                // The header map becomes a multilingual name, one item per language key.
                LocaleString name = new LocaleString();
                if (colMeta.get("header") != null) {
                    for (Map.Entry<String, String> entry : ((Map<String, String>) colMeta.get("header")).entrySet()) {
                        name.setItem(entry.getKey(), entry.getValue());
                    }
                }
                // The first width that is not blank and not a percentage wins. For example,
                // "120.5px" loses "px" and the decimal part and becomes 120. With none such, the
                // width stays 0.
                int width = 0;
                if (colMeta.get("w") != null) {
                    for (Map.Entry<String, String> entry : ((Map<String, String>) colMeta.get("w")).entrySet()) {
                        if (StringUtils.isNotBlank(entry.getValue()) && !entry.getValue().contains("%")) {
                            width = Integer.parseInt(entry.getValue().replace("px", "").split("\\.")[0]);
                            break;
                        }
                    }
                }
                Object align = colMeta.get("text-align");
                // A missing or non-string alignment becomes "default"; a non-string dataIndex
                // leaves the field key null.
                String textAlign = align instanceof String ? (String) align : "default";
                Object dataIndex = colMeta.get("dataIndex");
                String key = dataIndex instanceof String ? (String) dataIndex : null;
                GridConfigurationRow bean = new GridConfigurationRow(name, width, textAlign, key);
                currentFields.add(bean);
                Object children = colMeta.get(CHILDREN);
                if (children != null) {
                    bean.setChildren(buildGridConfiguration(view, (List<Map<String, Object>>) children));
                }
                //构建弹性域config
                buildGridConfigFlex(view, bean, colMeta);
            }
        }
        return currentFields;
    }

    /**
     * 构建弹性域config
     *
     * @param view
     * @param bean
     * @param colMeta
     */
    private static void buildGridConfigFlex(IFormView view, GridConfigurationRow bean,
                                            Map<String, Object> colMeta) {
        // Returns early only when the editor is a map whose type is not flexfield. A column with
        // no editor map still goes on to the page cache lookup.
        if (colMeta != null) {
            Object editor = colMeta.get("editor");
            if (editor instanceof Map) {
                if (!StringUtils.equals("flexfield", (String) ((Map<?, ?>) editor).get("type"))) {
                    return;
                }
            }
        }
        // Split columns are read from the page cache entry named after the field key plus
        // ".splitCols"; if that entry is blank, the bean is left as it is.
        String pageCacheKey = bean.getFieldKey() + ".splitCols";
        String flexSplitCols = view.getPageCache().get(pageCacheKey);
        if (StringUtils.isBlank(flexSplitCols)) {
            return;
        }
        FlexSplitColsCache flexSplitColsCache =
                SerializationUtils.fromJsonString(flexSplitCols, FlexSplitColsCache.class);
        Set<FlexSplitColumn> flexSplitColumnSet = flexSplitColsCache.getAllSplitColumnSet();
        // Each split column becomes a child row with width 0 and default alignment, named and
        // keyed as in the cache.
        List<GridConfigurationRow> flexChildren = new ArrayList<>(flexSplitColumnSet.size());
        for (FlexSplitColumn splitColumn : flexSplitColumnSet) {
            LocaleString columnName = splitColumn.getColumnName();
            String dataIndex = (String) splitColumn.getDataIndex();
            GridConfigurationRow configurationRow =
                    new GridConfigurationRow(columnName, 0, "default", dataIndex);
            flexChildren.add(configurationRow);
        }
        bean.setChildren(flexChildren);
    }

    /**
     * 获取单据体表格运行时设置
     *
     * @param formId
     * @param entryId
     * @return
     */
    private static Map<String, Object> getEntryRuntimeMeta(String formId, String entryId) {
        // The metadata is the form's client metadata JSON, parsed into nested maps and lists.
        MetadataService metadataService = ServiceFactory.getService(MetadataService.class);
        String metadataString = metadataService.loadClientFormMeta(formId);
        Map<String, Object> meta = SerializationUtils.fromJsonString(metadataString, Map.class);
        return getEntryRuntimeMeta(entryId, meta);
    }

    /**
     * Depth-first search through nested items lists. The first map with an id equal to entryId and
     * a columns key is returned, and null is returned when nothing matches.
     */
    private static Map<String, Object> getEntryRuntimeMeta(String entryId, Map<String, Object> meta) {
        // Any map without an items list, including each leaf item, ends that branch with null.
        if (meta == null || !meta.containsKey(KEY_ITEMS) || !(meta.get(KEY_ITEMS) instanceof List))
            return null;
        List<Map<String, Object>> items = (List<Map<String, Object>>) meta.get(KEY_ITEMS);
        if (items == null || items.isEmpty())
            return null;
        for (Map<String, Object> item : items) {
            if (item.containsKey("id") && item.containsKey("columns") && Objects.equals(entryId, item.get("id"))) {
                return item;
            } else {
                // The item's own children are searched before its later siblings, so a matching
                // nested item is found before a match further along the list.
                Map<String, Object> metadata = getEntryRuntimeMeta(entryId, item);
                if (metadata != null)
                    return metadata;
            }
        }
        return null;
    }

    /**
     * 将保存的列的配置信息和运行时元数据合并
     *
     * @param columnMeta 列的运行时元数据信息
     * @param setting    列的配置信息
     * @return 最终需要显示的列的元数据信息
     */
    private static List<Map<String, Object>> mergeConfigAndMeta(List<Map<String, Object>> columnMeta,
                                                                List<GridConfigurationRow> setting) {
        // Lists with fewer than three columns are returned unchanged, because the first two
        // positions are kept for the row key and sequence columns.
        if (columnMeta == null || columnMeta.size() < 3)
            return columnMeta;
        List<Map<String, Object>> newMeta = new ArrayList<>(columnMeta.size());

        // 添加rk列
        newMeta.add(columnMeta.get(0));
        // Removing from the front shifts the next column to index 0, so the same get(0) reads the
        // seq column next; this also shortens the caller's list.
        columnMeta.remove(0);
        // 添加seq列
        newMeta.add(columnMeta.get(0));
        columnMeta.remove(0);

        // Only the columns after rk and seq are reordered by the saved settings; rk and seq always
        // stay first and second.
        newMeta.addAll(combineRuntimeMeta(columnMeta, setting));
        return newMeta;
    }

    /**
     * Orders columns as in the saved settings and applies each setting's values. Columns with no
     * setting go after them in metadata order. With no columns or no settings, the list is
     * returned as it is.
     */
    private static List<Map<String, Object>> combineRuntimeMeta(List<Map<String, Object>> columnMeta, List<GridConfigurationRow> setting) {
        if (CollectionUtils.isEmpty(columnMeta) || CollectionUtils.isEmpty(setting)) {
            return columnMeta;
        }
        // Keyed by dataIndex in metadata order; if dataIndex repeats, only the first column with
        // it is kept.
        Map<Object, Map<String, Object>> colsRunTimeMetaMap = columnMeta.stream()
                .collect(Collectors.toMap(item -> item.get("dataIndex"), Function.identity(), (o, o2) -> o, LinkedHashMap::new));
        // 最终的显示的列
        List<Map<String, Object>> newMeta = new ArrayList<>(columnMeta.size());
        for (Iterator<GridConfigurationRow> it = setting.iterator(); it.hasNext(); ) {
            GridConfigurationRow bean = it.next();
            String fieldKey = bean.getFieldKey();
            Map<String, Object> colMeta = colsRunTimeMetaMap.get(fieldKey);
            // A setting whose field no longer exists in the metadata is skipped.
            if (colMeta != null) {
                // A column with blank vi gets 63, which sets all six status bits (1+2+4+8+16+32),
                // before a hide flag can override it.
                if (StringUtils.isBlank(colMeta.get("vi"))) {
                    colMeta.put("vi", 63);
                }
                // 隐藏列，修改可见性
                if (bean.isHide()) {
                    // vi 0 clears every bit, so buildGridConfiguration also skips this column.
                    colMeta.put("vi", 0);
                }
                // The freeze flag is always written, so a saved setting also unfreezes a column
                // that freeze handling marked fixed.
                colMeta.put("isFixed", bean.isFreeze());
                // A width of 0 means no saved width, so the metadata width is kept; a saved width
                // is stored under the current request language.
                if (bean.getColWidth() != 0) {
                    colMeta.put("w", new LocaleString(RequestContext.get().getLang().name(), bean.getColWidth()));
                }
                if (bean.getTextAlign() != null) {
                    colMeta.put("text-align", bean.getTextAlign());
                }
                // Removing the matched column leaves only unconfigured columns in the map. For
                // example, metadata a,b,c with settings c,a gives c,a,b.
                colsRunTimeMetaMap.remove(fieldKey);
                newMeta.add(colMeta);
                Object children = colMeta.get(CHILDREN);
                if (children != null) {
                    // Sub-columns are merged against the setting's own children, so grouped
                    // columns keep their saved inner order.
                    colMeta.put(CHILDREN,
                            combineRuntimeMeta((List<Map<String, Object>>) colMeta.get(CHILDREN),
                                    bean.getChildren()));
                }
            }
        }
        // 新增的列显示在后面
        newMeta.addAll(colsRunTimeMetaMap.values());
        return newMeta;
    }

    /**
     * 给表格的列设置是否固定。该方法暂只用于给单据体表格的列设置固定，用于表格用户配置。
     *
     * @param listColumns 表格设置的列，包括IListColumn，IListColumnConfig
     * @param freezeList
     */
    public static void setListColumnFixed(List<?> listColumns, List<Map<String, String>> freezeList) {
        // Only marks columns fixed and never unfixes them; with no freeze data the columns are
        // left untouched.
        if (CollectionUtils.isEmpty(freezeList)) {
            return;
        }
        Map<String, String> freezeMap = resetFreezeList(freezeList);
        for (Object column : listColumns) {
            if (column instanceof IListColumn) {
                // An IListColumn with no list field key falls back to its AbstractListColumn key;
                // a column with neither key is skipped.
                String columnkey = ((IListColumn) column).getListFieldKey();
                if (StringUtils.isBlank(columnkey)) {
                    if (column instanceof AbstractListColumn) {
                        columnkey = ((AbstractListColumn) column).getKey();
                    }
                    if (StringUtils.isBlank(columnkey)) {
                        continue;
                    }
                }
                boolean isFreeze = Boolean.parseBoolean(freezeMap.get(columnkey));
                if (isFreeze) {
                    ((IListColumn) column).setFixed(isFreeze);
                }
            } else if (column instanceof IListColumnConfig) {
                String columnkey = ((IListColumnConfig) column).getListFieldKey();
                if (StringUtils.isBlank(columnkey)) {
                    continue;
                }
                boolean isFreeze = Boolean.parseBoolean(freezeMap.get(columnkey));
                if (isFreeze) {
                    ((IListColumnConfig) column).setFixed(isFreeze);
                    // A fixed column that is a container also fixes its nested controls through
                    // setFixed.
                    if (column instanceof Container) {
                        setFixed(column);
                    }
                }
            } else if (column instanceof GridConfigurationRow) {
                String columnkey = ((GridConfigurationRow) column).getFieldKey();
                if (StringUtils.isBlank(columnkey)) {
                    continue;
                }
                boolean isFreeze = Boolean.parseBoolean(freezeMap.get(columnkey));
                if (isFreeze) {
                    ((GridConfigurationRow) column).setFreeze(isFreeze);
                }
            } else if (column instanceof Map) {
                // A column map with a missing dataIndex is treated as blank and skipped; a
                // matching map is marked with isFixed.
                String columnkey = ((Map<?, ?>) column).get("dataIndex") == null ? ""
                        : (String) ((Map<?, ?>) column).get("dataIndex");
                if (StringUtils.isBlank(columnkey)) {
                    continue;
                }
                boolean isFreeze = Boolean.parseBoolean(freezeMap.get(columnkey));
                if (isFreeze) {
                    ((Map) column).put("isFixed", isFreeze);
                }
            }
        }
    }

    /**
     * Recursively fixes every column group and list column nested in a container; group configs
     * are fixed before their own items are searched.
     */
    private static void setFixed(Object column) {
        if (column instanceof Container) {
            List<Control> items = ((Container) column).getItems();
            for (int i = 0; i < items.size(); i++) {
                Control control = items.get(i);
                if (control instanceof IListColumnGroupConfig) {
                    ((IListColumnGroupConfig) control).setFixed(true);
                    setFixed(control);
                } else if (control instanceof AbstractListColumn) {
                    ((AbstractListColumn) control).setFixed(true);
                }
            }
        }
    }

    /**
     * 重置业务信息,控件的isfreeze参数问题处理
     *
     * @param freezeList
     * @return
     */
    private static Map<String, String> resetFreezeList(List<Map<String, String>> freezeList) {
        // Makes freezing contiguous from the left. Every entry before the last frozen one is set
        // to frozen, and a key to isfreeze map is returned.
        Map<String, String> map = new HashMap(16);
        int index = 0;
        if (!CollectionUtils.isEmpty(freezeList)) {
            // Scans from the end for the last frozen entry. If none is frozen, or only the first,
            // index stays 0 and no entry is changed.
            for (int i = freezeList.size() - 1; i >= 0; i--) {
                boolean isFreeze = Boolean.parseBoolean(freezeList.get(i).get("isfreeze"));
                if (isFreeze) {
                    index = i;
                    break;
                }
            }
            // For example, a false, b false, c true, d false turns a and b true, so a, b and c are
            // frozen. The caller's maps are changed in place.
            for (int j = 0; j < index; j++) {
                freezeList.get(j).put("isfreeze", "true");
            }
            // If freezelistkey repeats, the later entry's value wins.
            map = freezeList.stream()
                    .collect(Collectors.toMap(k -> k.get("freezelistkey"), v -> v.get("isfreeze"), (x, y) -> y));
            return map;
        }
        return map;
    }

    /**
     * 是否是服务端过滤
     *
     * @param control
     * @return
     */
    private static boolean isServerFilterModle(Control control) {
        // Only an EntryGrid can be in server filter mode; any other control, or null, gives false.
        if (control instanceof EntryGrid) {
            return ((EntryGrid) control).isServerFilterModle();
        }
        return false;
    }

    /**
     * 设置列的比较操作符信息
     *
     * @param view
     * @param columnMeta
     */
    private static void setColumnCompareOperators(IFormView view, List<Map<String, Object>> columnMeta) {
        // The trace span is closed when the try block ends, including after an exception.
        try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "setColumnCompareOperators")) {
            for (Map<String, Object> column : columnMeta) {
                String fieldName = (String) column.get("dataIndex");
                // Children must be an ArrayList here; they are processed before the parent column
                // is.
                ArrayList children = column.get(CHILDREN) == null ? null : (ArrayList) column.get(CHILDREN);
                // 设置子列的比较操作符信息
                if (!CollectionUtils.isEmpty(children)) {
                    setColumnCompareOperators(view, children);
                }
                IDataEntityProperty property = view.getModel().getProperty(fieldName);
                // Multi-select basedata, item class and flex columns can be neither sorted nor
                // filtered; time columns can be sorted but not filtered.
                if (property instanceof MulBasedataProp || property instanceof ItemClassProp
                        || property instanceof FlexProp) {
                    column.put("sort", false);
                    column.put("filter", false);
                } else if (property instanceof TimeProp) {
                    column.put("sort", true);
                    column.put("filter", false);
                } else {
                    String type = null;
                    // For a basedata field with display properties, the filter goes to its first
                    // display property as a text column; for example, a field f with display props
                    // name and number is filtered on f.name.
                    String[] displayProps = EntityTypeUtil.getBasedataDisplayProps(property);
                    if (null != displayProps && displayProps.length > 0) {
                        fieldName = fieldName + "." + displayProps[0];
                        type = "text";
                    }
                    FilterField filterField = FilterField.create(view.getModel().getDataEntityType(), fieldName);
                    // Field name and compare types are tagged only when the span is realtime, so
                    // the JSON serialization costs nothing otherwise.
                    if (span.isRealtime()) {
                        span.addTag(SPAN_FIELDNAME, fieldName);
                        span.addLocaleTag(SPAN_COMPARETYPES,
                                filterField == null ? "null" : SerializationUtils.toJsonString(filterField.getCompareTypes()));
                    }
                    // The helper writes the filter field's compare operators into the column map;
                    // a null filter field is passed on as is.
                    ListColumnCompareHelper.setColumnCompareOperators(filterField, column, new HashMap<>(0), null,
                            type, null, null, new ArrayList<>(), false);
                }
            }
        }
    }

    /**
     * 添加动态创建的列
     *
     * @param view
     * @param entryId
     * @param columnMeta
     */
    private static void addDynamicCreateColumn(IFormView view, String entryId,
                                               List<Map<String, Object>> columnMeta) {


        // 判断pagecache中是否有值
        String dynamiccolumnStr = view.getPageCache().get(getPageCacheDynamicCreateColumn(entryId));
        // A non-blank cache entry means columns were found on an earlier render of this page. They
        // are appended as cached, and the grid's items are not searched again.
        if (StringUtils.isNotBlank(dynamiccolumnStr)) {
            columnMeta.addAll(SerializationUtils.fromJsonString(dynamiccolumnStr, List.class));
            return;
        }
        Control control = view.getControl(entryId);
        if (control instanceof EntryGrid) {
            List<Control> items = ((EntryGrid) control).getItems();
            // Without metadata columns or grid items there is nothing to compare against, so
            // nothing is added.
            if (CollectionUtils.isEmpty(columnMeta) || CollectionUtils.isEmpty(items)) {
                return;
            }
            List<Map<String, Object>> dynamicColumnMeta = getDynamicCreateColumns(columnMeta, items);
            // Only a non-empty result is cached, so pages with no dynamic columns search the grid
            // items again on each render.
            if (!CollectionUtils.isEmpty(dynamicColumnMeta)) {
                // 放入pagecache中
                view.getPageCache().put(getPageCacheDynamicCreateColumn(entryId),
                        SerializationUtils.toJsonString(dynamicColumnMeta));
                columnMeta.addAll(dynamicColumnMeta);
            }

        }
    }

    // 每次设置值时，查询是否增加了需要显示的控件。
    // 如果增加了新控件，需要保持列与原列一致的顺序
    private static List<Map<String, Object>> getDynamicCreateColumns(
            List<Map<String, Object>> columnMeta, List<Control> items) {
        // 已生成的列集合
        Set<Object> columnSet = new HashSet<>(columnMeta.size());
        // dataIndex values already in the metadata; a control whose key is among them is not added
        // again.
        for (Map<String, Object> column : columnMeta) {
            columnSet.add(column.get("dataIndex"));
        }
        // 新增的列集合
        Set<Object> dynamicColumnSet = new HashSet<>(columnMeta.size());
        Map<String, Object> column = null;
        Map<String, Object> editor = null;
        // 管理新增的列，放在最后
        List<Map<String, Object>> dynamicColumnMeta = new ArrayList<>(10);
        // Columns are produced in the grid's item order and appended after the metadata columns by
        // the caller.
        for (Control ctl : items) {
            // 不是新增的控件
            if (ctl.isInvisible() || columnSet.contains(ctl.getKey())) {
                continue;
            }
            String key = ctl.getKey();
            // 新增的列已添加
            if (dynamicColumnSet.contains(key)) {
                continue;
            }
            if (ctl instanceof FieldEdit) {
                FieldEdit edit = (FieldEdit) ctl;
                // 内置部分字段无编辑器
                if (edit.isFlatField()) {
                    continue;
                }
                IDataEntityProperty fieldProp = edit.getProperty();
                if (!(fieldProp instanceof IFieldHandle)) {
                    continue;
                }
                editor = new HashMap<>(1);
                editor.put("type", ((IFieldHandle) fieldProp).getFilterControlType());
                column = new HashMap<>(5);
                column.put("editor", editor);
                column.put("dataIndex", key);
                column.put("header", edit.getDisplayName());
                column.put("l", edit.getLock());
                // vi copies the control's visibility flags, so the status bit checks in
                // buildGridConfiguration apply to dynamic columns as well.
                column.put("vi", ctl.getVisibleIntegerVal());
                dynamicColumnMeta.add(column);
                dynamicColumnSet.add(key);
            } else if (ctl instanceof OperationColumn) {
                // Operation columns use their key as header and can be neither sorted nor
                // filtered.
                column = new HashMap<>(5);
                column.put("sort", false);
                column.put("filter", false);
                column.put("header", key);
                column.put("dataIndex", key);
                column.put("vi", ctl.getVisibleIntegerVal());
                dynamicColumnMeta.add(column);
                dynamicColumnSet.add(key);
            } else if (ctl instanceof Container) {
                // 控件没有内置字段
                if (isHasFlatFieldInContainer((Container) ctl)) {
                    continue;
                }
                column = new HashMap<>(4);
                column.put("header", key);
                column.put("dataIndex", key);
                column.put("vi", ctl.getVisibleIntegerVal());
                dynamicColumnMeta.add(column);
                dynamicColumnSet.add(key);
                // 存在子列
                if (!CollectionUtils.isEmpty(((Container) ctl).getItems())) {
                    List<Map<String, Object>> dynamicCreateColumns =
                            getDynamicCreateColumns(columnMeta, ((Container) ctl).getItems());
                    column.put(CHILDREN, dynamicCreateColumns);
                }

            }
        }
        return dynamicColumnMeta;
    }

    /**
     * Each entry has its own page cache slot, so several grids on one form keep separate dynamic
     * columns.
     */
    private static String getPageCacheDynamicCreateColumn(String entryId) {
        return "dynamiccreatecolumn." + entryId;
    }

    /**
     * 判断容器内是否存在内置字段
     *
     * @param container
     * @return
     */
    private static boolean isHasFlatFieldInContainer(Container container) {
        // Depth-first search that returns true at the first flat field found in the container or
        // any nested container.
        List<Control> items = container.getItems();
        for (Control ctl : items) {
            if (ctl instanceof FieldEdit) {
                FieldEdit edit = (FieldEdit) ctl;
                // 内置部分字段无编辑器
                if (edit.isFlatField()) {
                    return true;
                }
            } else if (ctl instanceof Container) {
                if (isHasFlatFieldInContainer((Container) ctl)) {
                    return true;
                }
            }
        }
        return false;
    }
}
