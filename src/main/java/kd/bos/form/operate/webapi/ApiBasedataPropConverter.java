/*
 * Converts Web API input for a basedata field into referenced basedata objects, batching the
 * lookups for a whole import. Rows first go through beginParseValue, which records each value
 * either as a primary key (a map with "id") or as a search item keyed by field, type, use
 * organization and search property. endParseValue then runs the batch: it queries primary keys by
 * the search values, loads objects for all collected keys, and clears the shared maps.
 * execSetValue later resolves each row's value through the context caches (getBasePKs,
 * getBizBasePKs, getBaseObjs) and writes the object into the row, or records an error with the row
 * index.
 */
package kd.bos.form.operate.webapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.IAssistantDataService;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;
import kd.bos.utils.DbTypeConverter;

/**
 * 基础资料字段类型转换器
 */
@SuppressWarnings("deprecation")
class ApiBasedataPropConverter extends ApiPropConverter {

    /**
     * Map key a request uses to give a number, and the default import property when both "number"
     * and "name" are present.
     */
    protected static final String NUMBER = "number";
    private static final String ORG_NUMBER = "number";
    private static final String ORG_NAME = "name";
    private static final String BOS_FORM_METADATA = "bos-form-metadata";

    /**
     * Map<基础资料Item, Set<查询值>>
     */
    protected Map<BasedataItem, Set<String>> searchItems = new ConcurrentHashMap<>();
    /**
     * Map<基础资料类型, Set<基础资料类型对应的所有id集合值>>
     */
    protected Map<BasedataEntityType, Set<Object>> searchPKs = new ConcurrentHashMap<>();

    public BasedataProp getBasedataProp(){
        return (BasedataProp) getProp();
    }

    /**
     * The row argument is not used here; the type always comes from the field's complex type.
     */
    public BasedataEntityType getRefBDType(RowMapper row) {
        return (BasedataEntityType)((BasedataProp)getProp()).getComplexType();
    }

    public Map<BasedataItem, Set<String>> getSearchItems() {
        return searchItems;
    }

    public Map<BasedataEntityType, Set<Object>> getSearchPKs() {
        return searchPKs;
    }
    
    /**
     * 废弃，改为从context直接取
     */
    @Deprecated
    public Map<BasedataItem, Map<Object, DynamicObject>> getBaseObjs(){
        // Always returns a new empty map; loaded objects are kept in the context's getBaseObjs
        // instead.
        return new HashMap<>();
    }

    /**
     * 获取基础资料的使用组织属性名称（业务对象、单据字段key）
     * 
     * @return String Name
     */
    public String getUserOrgPropName() {
        // Only fields implementing IBasedataField declare a use-organization property; for other
        // fields this returns null and callers fall back to the form's main org.
        if (getProp() instanceof IBasedataField) {
            return ((IBasedataField) getProp()).getOrgProp();
        }
        return null;
    }

    /**
     * 获取基础资料的使用组织值
     */
    public Long getUseOrgId(RowMapper row) {
        // Resolution order: the field's own org property, then the form's main org property; a
        // blank key at both levels yields 0, which queryBasePk treats as "no org filter".
        String useOrgPropKey = getUserOrgPropName();
        if (StringUtils.isBlank(useOrgPropKey)) {
            //基础资料的使用组织为空，则取单据的主业务组织
            useOrgPropKey = getContext().getModel().getDataEntityType().getMainOrg();
        }
        if (StringUtils.isBlank(useOrgPropKey)) {
            return 0L;
        }
        //如果是useOrgPropKey来自单据的main Org则直接取main Org
        if(StringUtils.equals(useOrgPropKey, getContext().getModel().getDataEntityType().getMainOrg())) {
            // The main org is read from the context, not from the row, so every row resolved this
            // way shares the same org id.
            return getContext().getMainOrgId();
        }
        // The org value may come as a loaded object, a map such as {"id":"100"} (parsed to 100L),
        // or anything else, which yields 0.
        Object orgVal = row.getValueFromSourceObj(useOrgPropKey, true);
        if (orgVal == null) {
            return 0L;
        } else if (orgVal instanceof DynamicObject) {
            return (Long) ((DynamicObject) orgVal).getPkValue();
        } else if (orgVal instanceof Map) {
            Map<String, Object> mapVal = (Map<String, Object>) orgVal;
            if (mapVal.containsKey("id")) {
                Object id = mapVal.get("id");
                if (id instanceof Long) {
                    return (Long) id;
                } else if (id != null) {
                    return Long.valueOf(id.toString());
                }
            }
        }
        return 0L;
    }

    @Override
    public int getConvertSeq() {
        // Places this converter in the ordering defined by ApiPropConvertSeq.
        return ApiPropConvertSeq.BasedataProp.getValue();
    }

    @Override
    public void beginParseValue(RowMapper rowMapper, Object value) {
        // Keeps the row for later use: queryBasePk passes it in the import-basedata event, so that
        // event sees the last row parsed before endParseValue.
        this.rowMapper = rowMapper;
        addSearchItem(rowMapper, value);
    }

    @Override
    public void endParseValue() {
        // Primary keys must be loaded before objects, because loadBasePKsFromDB adds each key it
        // finds to searchPKs, which loadBaseObjsFromDB then reads. A KDBizException is stored as a
        // general error instead of being rethrown.
        try {
            //按查询条件批量查询基础资料内码
            loadBasePKsFromDB();
            //只根据上面获取的Id来初始化对象
            loadBaseObjsFromDB();
            searchItems.clear();
            searchPKs.clear();
        } catch (KDBizException bizException) {
            getContext().addErrorInfo(bizException.getMessage());
        }
    }

    @Override
    protected void execSetValue(RowMapper rowMapper, DynamicObject activeRow, Object srcVal) {
        try {
            // The result is an object when one was found, null on error or empty input, or a raw
            // id when no object could be loaded for it.
            Object targetVal = convertWebApiValue(rowMapper, srcVal);
            if (targetVal == null || targetVal instanceof DynamicObject) {
                // A raw id that did not resolve to an object is not written; only an object or
                // null reaches the model.
                getContext().getModel().setFieldValueForWebApi(//
                        getProp(), activeRow, targetVal, getContext().isCheckImportable());
            }
        } catch (KDBizException bizException) {
            // Errors go against the row's Excel index so each failing row is reported separately.
            getContext().addErrorInfo(rowMapper.getExcelRowIndex(), bizException.getMessage());
        }
    }

    /**
     * 构造基础资料Item
     * 
     * @param rowMapper
     * @param val
     * @return
     */
    protected BasedataItem buildBasedataItem(RowMapper rowMapper, Object val) {
        // 基础资料字段，值为空，则忽略掉
        if (val == null || !(val instanceof Map)) {
            // Non-map values, including plain strings, produce no search item.
            return null;
        }
        BasedataEntityType bdType = getRefBDType(rowMapper);
        if (bdType == null) {// 未初始化的基础资料类型
            return null;
        }
        String searchKey = null, searchValue = null;
        String dataType = NUMBER;
        if (val instanceof Map) {
            Map<String, String> map = (Map<String, String>) val;
            //通过id可以精确查找
            if(map.containsKey("id")) {
                // A map with "id" is resolved by primary key (addSerchId or convertWebApiValue),
                // so no search item is built.
                return null;
            }
            String importprop = map.get("importprop");
            if (StringUtils.isBlank(importprop)) {
                // Without "importprop" the map key is "number" if present, otherwise "name"; that
                // key reads the value, while dataType becomes the referenced type's real number or
                // name property. For {"number":"A01"}, searchValue is "A01" and dataType is
                // getNumberProperty().
                importprop = map.containsKey(NUMBER) ? NUMBER : "name";
                BasedataEntityType refPropType = (BasedataEntityType) getBasedataProp().getComplexType();
                dataType = convertDefaultImportProp(refPropType, importprop);
            } else {
                // An explicit import property is used as is, both as the map key for the value and
                // as the search property, e.g. {"importprop":"code","code":"X"} searches code =
                // "X".
                dataType = importprop;
            }
            searchValue = map.get(importprop);
        }
        
        MasterBasedataProp masterIdProp = null;
        BasedataEntityType refMasterType = null;
        // For master-id type 2 the search goes through the master-data property; if that property
        // is missing, the search runs on the type itself.
        if (bdType.getMasteridType() == 2) {
            masterIdProp = (MasterBasedataProp) bdType.findProperty(bdType.getMasteridPropName());
            if (masterIdProp != null) {
                refMasterType = (BasedataEntityType) masterIdProp.getComplexType();
            }
        }
        if(refMasterType == null) {
            // With a master property named m and dataType "number", the search key becomes
            // "m.number".
            searchKey = dataType;
        }else {
            //通过主资料属性关联查询
            searchKey = new StringBuilder(masterIdProp.getName()).append(".").append(dataType).toString();
        }
        if (StringUtils.isBlank(searchKey)) {
            return null;
        }
        // The use org is part of the item, so the same number under two orgs is looked up as two
        // separate items.
        Long useOrgId = getUseOrgId(rowMapper);
        return new BasedataItem(getProp().getName(), bdType.getName(), bdType, //
                useOrgId, searchKey, searchValue);
    }
    
    /**
     * Any value other than "name", including "number", maps to the number property.
     */
    protected String convertDefaultImportProp(BasedataEntityType refPropType,String importprop) {
    	//name取名称属性，否则取编码属性
        if("name".equals(importprop)) {
        	importprop = refPropType.getNameProperty();
        }else {
            importprop = refPropType.getNumberProperty();
        }
        return importprop;
    }

    // 将基础资料的设置值存储到searchItems容器中，后续进行批量查询
    protected void addSearchItem(RowMapper rowMapper, Object value) {
        // Values given by "id" skip the search-item path entirely.
        if(addSerchId(rowMapper, value)) {
            return;
        }
        BasedataItem item = buildBasedataItem(rowMapper, value);
        if (item == null) {
            return;
        }
        // The item still carries its search value here, so this skips values already resolved
        // earlier in the context, including blanks stored as null.
        if (getContext().getBasePKs().containsKey(item)) {
            return;
        }

        String searchValue = item.getSearchValue();
        // 【注意】 item 用于获取基础资料的查询条件，getSearchValue() 是当前记录需要查询的值, getSearchValue() 可能为空的字符串
        item.setSearchValue(null);// 不带具体值
        if (!getSearchItems().containsKey(item)) {
            Set<String> searchValues = new HashSet<>();
            getSearchItems().put(item, searchValues);
        }
        getSearchItems().get(item).add(searchValue);
    }

    protected boolean addSerchId(RowMapper rowMapper, Object value) {
        // Returns true only when the value was taken as a primary key; false sends it on to the
        // search-item path.
        if(!(value instanceof Map)) {
            return false;
        }
        Object id = null;
        if (value instanceof Map) {
            Map<String, String> map = (Map<String, String>) value;
            id = map.get("id");
            if(StringUtils.isBlank(id)) {
                return false;
            }
        }

        BasedataEntityType bdType = getRefBDType(rowMapper);
        if (bdType == null) {// 未初始化的基础资料类型
            return false;
        }

        if (!getSearchPKs().containsKey(bdType))
        {
            getSearchPKs().put(bdType, new HashSet<Object>());
        }

        // convert the id to the primary key's db type
        id = DbTypeConverter.safeConvert(bdType.getPrimaryKey().getDbType(), id);

        getSearchPKs().get(bdType).add(id);

        return true;
    }

    /**
     * 按查询条件从数据库批量查询基础资料内码，空查询值记为null
     */
    @SuppressWarnings("null")
    private void loadBasePKsFromDB() {
        // Nothing to query when no row gave a number or name.
        if (getSearchItems().isEmpty()) {
            return;
        }

        IBaseDataService baseDataService = getContext().getModel().getService(IBaseDataService.class);
        // ids, map and valuesToQuery are scratch buffers reused for each item and cleared after
        // each queryBasePk call.
        List<Object> ids = new ArrayList<>(200);// 基础资料内码列表
        Map<BasedataItem, List<Object>> map = new HashMap<>(200);// 用来存储查询结果
        List<String> valuesToQuery = new ArrayList<>(200);

        // Iterates over a copy, so the shared concurrent map is not walked while other code may
        // change it.
        Map<BasedataItem, Set<String>> tempSearchItems = new HashMap<>(getSearchItems());
        for (Map.Entry<BasedataItem, Set<String>> item : tempSearchItems.entrySet()) {

            BasedataItem basedataItem = item.getKey();
            Set<String> searchValues = item.getValue();

            // 构造搜索值列表，用来查询,重复的值不再查询
            for (String searchValue : searchValues) {
            	
                // Rebuilds the per-value item that addSearchItem stripped, so results are stored
                // under keys that include the value.
                BasedataItem valueItem = new BasedataItem(basedataItem.getFieldKey(), //
                        basedataItem.getEntityNumber(), basedataItem.getRefBDType(), //
                        basedataItem.getOrgId(), basedataItem.getSearchKey(), searchValue,basedataItem.getBizTag());

                if (StringUtils.isBlank(searchValue)) {
                    // Blank values are stored with a null primary key, so later lookups find them
                    // without a database query and end up as a null field value.
                    getContext().getBasePKs().put(valueItem, null);
                } else if (!getContext().getBasePKs().containsKey(valueItem)){
                    // 构造查询值，查询值不为空,并且上下文中不存在则查询，空或者上下文中已存在的值不用构造
                    valuesToQuery.add(searchValue);
                }
            }

            // 如果searchValues全部是空值，则无需查询数据库
            if (valuesToQuery.isEmpty()) {
                continue;
            }

            // One query runs per item: all values of one field, type, org and search key go in a
            // single "=" or "in" filter.
            queryBasePk(baseDataService, basedataItem, map, ids,
					valuesToQuery);
			valuesToQuery.clear();
			ids.clear();
			map.clear();
        }
    }

    private void queryBasePk( IBaseDataService baseDataService,
			BasedataItem basedataItem, Map<BasedataItem, List<Object>> searchResult,
			List<Object> ids, List<String> searchValues) {
    	// Filters start with the value condition and, when permission checks are on, F7 and
    	// data-rule filters; the org filter is added below.
    	ApiFilter filters = buildBaseDataFilter(basedataItem, searchValues);
    	
        //设置了树形结构过滤时，值为id in set的情况，使用id进行查询
        Set<Object> bdIdsForOrg = null;
        
        QFilter orgFilter = null;
        // A null or 0 org id means no use-org control, so no org filter is added.
        if (null != basedataItem.getOrgId() && 0 != Long.compare(basedataItem.getOrgId(), 0))//如果没有控制基础资料使用组织，则不加使用组织过滤
        {
            // 组装基础资料使用组织过滤条件
            if (getBasedataProp() instanceof AssistantProp)
            {
                AssistantProp assistantProp = (AssistantProp) getBasedataProp();
                IAssistantDataService assistantDataService = ServiceFactory.getService(IAssistantDataService.class);

                // Assistant data gets its org filter from the assistant data service, keyed by the
                // field's assistant type id parsed as a long.
                orgFilter = assistantDataService.getAssistantDataFilter(
                    Long.parseLong(assistantProp.getAsstTypeId()), basedataItem.getOrgId());
            }
            else
            {
                orgFilter = baseDataService.getBaseDataFilter(//
                    basedataItem.getEntityNumber(), basedataItem.getOrgId());
            }
        }
        
        // An "id in Set" org filter is not sent to the database; the id set is kept and applied to
        // the returned rows instead.
        if(orgFilter != null && StringUtils.equals(orgFilter.getProperty(), "id")
                && StringUtils.equals(orgFilter.getCP(), "in") && orgFilter.getValue() instanceof Set) {
            //设置了树形结构过滤，且使用组织值为in set的情况，使用id进行查询
            bdIdsForOrg = (Set<Object>) orgFilter.getValue();
            orgFilter = null;
        }

        if (orgFilter != null)
        { 
            filters.getFilters().add(orgFilter);
            // The description is also used by buildRepeatError and buildExistError to explain
            // which conditions applied.
            filters.getCommonfilterDesc().add(
                String.format(ResManager.loadKDString("该基础资料在使用组织“内码=%s”或者其下级组织中", "ApiBasedataPropConverter_0", "bos-form-metadata", new Object[0]), basedataItem.getOrgId()));
        }

        Map<BasedataItem, Object> basePKs = getContext().getBasePKs();
        Map<BasedataItem, BizBasedataPk> bizBasePKs = getContext().getBizBasePKs();

        // 使用DB查询基础资料的pk
        ORM orm = ORM.create();

        // Only the primary key and the search property are read; the search property's value is
        // used to match rows back to values.
        String fields = "id," + basedataItem.getSearchKey();
        
        try (DataSet ds = orm.queryDataSet("ApiBasedataPropConverter.loadBasePKsFromDB()",
                basedataItem.getEntityNumber(), fields, filters.toArray(), "")) {
            // 把查询到的结果放到map中
            //无法匹配到的搜索值，后续调整提示为引入不成功。可能的原因是1、xxx不正确；2、不符合基础资料字段查询条件
            Set<String> notExistValues = new HashSet<>(searchValues);

            for (Iterator<Row> iterator = ds.iterator(); iterator.hasNext();) {
                Row row = iterator.next();
                Object pkValue = row.get("id");
                String searchValue = row.getString(basedataItem.getSearchKey());
                //使用组织过滤为id集合时，只保留集合内的内码
                if(bdIdsForOrg != null && !bdIdsForOrg.contains(pkValue)) {
                    continue;
                }
                // 需要搜索的值在搜到了，说明存在
                BasedataItem valueItem = new BasedataItem(basedataItem.getFieldKey(), //
                    basedataItem.getEntityNumber(), basedataItem.getRefBDType(), //
                    basedataItem.getOrgId(), basedataItem.getSearchKey(), searchValue,basedataItem.getBizTag());
                if (!searchResult.containsKey(valueItem)) {
                    // A list per value collects every matching key, so duplicates such as two
                    // records with number "A01" can be detected.
                    searchResult.put(valueItem, new ArrayList<>(4));
                }
                searchResult.get(valueItem).add(pkValue);
                notExistValues.remove(searchValue);
            }
            
            // Single matches go straight into getBasePKs and ids, then leave searchResult; what
            // remains are duplicates, plus the not-found values added next.
            for (Iterator<Map.Entry<BasedataItem, List<Object>>> searchResultIterator = searchResult.entrySet().iterator(); searchResultIterator.hasNext();) {
                Map.Entry<BasedataItem, List<Object>> entry = searchResultIterator.next();
                List<Object> pkIds = entry.getValue();
                if (pkIds.size() == 1) {
                    ids.add(pkIds.get(0));
                    basePKs.put(entry.getKey(), pkIds.get(0));
                    searchResultIterator.remove();
                }
            }  
            for (String v : notExistValues) {
                BasedataItem valueItem = new BasedataItem(
                        basedataItem.getFieldKey(),basedataItem.getEntityNumber(), basedataItem.getRefBDType(), 
                        basedataItem.getOrgId(), basedataItem.getSearchKey(), v,basedataItem.getBizTag());
                // 未查到的值记为空结果，后续生成不存在的提示
                searchResult.put(valueItem, new ArrayList<>());
            }
        }
                
        ModelEventProxy modelEventProxy = getContext().getModelEventProxy();
        if (modelEventProxy != null) {
            // Listeners get the unresolved results and may change them before errors are built;
            // the row passed is the last one parsed.
            QueryImportBasedataEventArgs evt = new QueryImportBasedataEventArgs(rowMapper, searchResult);
            modelEventProxy.fireQueryImportBasedata(evt);
        }

        for (Map.Entry<BasedataItem, List<Object>> item : searchResult.entrySet()) {
            List<Object> pkIds = item.getValue();
             
            // A null list, as a listener may leave, is skipped and records nothing.
            if (pkIds == null) {
                continue;
            }
            if (pkIds.size() == 1) {
                // A listener that narrowed a result to one key makes it a valid match stored in
                // getBizBasePKs.
                bizBasePKs.put(item.getKey(), new BizBasedataPk(pkIds.get(0)));
                ids.add(pkIds.get(0));
                continue;
            }
            if(pkIds.size() > 1) {
                // More than one key keeps all of them with a duplicate error, which
                // convertWebApiValue reports for each row using that value.
                bizBasePKs.put(item.getKey(), new BizBasedataPk(pkIds, buildRepeatError(item,filters)));
                continue;
            }
            // An empty list reaches here and gets the not-found error.
            bizBasePKs.put(item.getKey(), new BizBasedataPk(pkIds, buildExistError(item,filters)));
        }

        // 存储基础资料ID以供后续查询使用
        if (!getSearchPKs().containsKey(basedataItem.getRefBDType())) {
            // Found keys are merged into searchPKs, so loadBaseObjsFromDB loads their objects
            // along with the ids given directly.
            getSearchPKs().put(basedataItem.getRefBDType(), new HashSet<>(ids.size()));
        }
        // 合并基础资料id
        getSearchPKs().get(basedataItem.getRefBDType()).addAll(ids);

	}


    // 从缓存中取基础资料对象，如果未取到，则使用DB查询出并构建基础资料对象
    private void loadBaseObjsFromDB() {
        // 如果没有需要序列化的基础资料，直接返回
        if (getSearchPKs().isEmpty()) {
            return;
        }

        // A single set reused for each type and cleared after each load.
        Set<Object> ids = new HashSet<>(1000);
        Map<BasedataEntityType, Set<Object>> tempSearchPKs = new HashMap<>(getSearchPKs());
        for (Map.Entry<BasedataEntityType, Set<Object>> item : tempSearchPKs.entrySet()) {
            //对于本地缓存中已经存在pk，则不再查询
            BasedataEntityType bdType = item.getKey();
            Set<Object> pks = item.getValue();
            // Only keys not yet in the context's object cache for this type are loaded.
            if (!getContext().getBaseObjs().containsKey(bdType.getName())) {
                ids.addAll(pks);
            } else {
                for (Object id : item.getValue()) {
                    if (!getContext().getBaseObjs().get(bdType.getName()).containsKey(id)) {
                        ids.add(id);
                    }
                }
            }
            if (!ids.isEmpty()) {
                //从Bos Cache直接获取基础资料对象
                Map<Object, DynamicObject> objs = BusinessDataReader.loadFromCache(ids.toArray(), bdType);
                if (!getContext().getBaseObjs().containsKey(bdType.getName())) {
                    getContext().getBaseObjs().put(bdType.getName(), new HashMap<>(objs.size()));
                }
                // Objects are merged into the context cache under the type name, which is where
                // convertWebApiValue later reads them through loadFromLocalCache.
                getContext().getBaseObjs().get(bdType.getName()).putAll(objs);

                ids.clear();
            }
        }

    }
    
    private DynamicObject loadFromLocalCache(BasedataEntityType refBDType,Object id) {
        // The key is converted to the type's primary key type first, so a string "100" finds an
        // object cached under its numeric key.
        Object pkId = getBasedataProp().convertPKValueType(refBDType,id);
        if (getContext().getBaseObjs().containsKey(refBDType.getName()) 
                && getContext().getBaseObjs().get(refBDType.getName()).containsKey(pkId)) {
            return getContext().getBaseObjs().get(refBDType.getName()).get(pkId);
        } else {
            //已记录为库中不存在的内码，不再重复查询
            if(getContext().existPkIdsWithOutInDB(refBDType, pkId)){
                return null;
            }
            //从Bos Cache直接获取对象
            Map<Object, DynamicObject> objs = BusinessDataReader.loadFromCache(new Object[]{pkId}, refBDType);
            if (!getContext().getBaseObjs().containsKey(refBDType.getName())) {
                getContext().getBaseObjs().put(refBDType.getName(), new HashMap<>());
            }
            getContext().getBaseObjs().get(refBDType.getName()).putAll(objs);
            if(objs.containsKey(pkId)){
                return objs.get(pkId);
            }
            // Records the miss so later rows with the same key skip the read; the caller then gets
            // null and convertWebApiValue returns the raw id.
            getContext().recordPkIdsWithOutInDB(refBDType, pkId);
            return null;
        }
    }
    

    /**
     * 派生属性可覆盖此方法来替换 默认的基础资料过滤条件
     * @param basedataItem
     * @param searchValues
     * @return
     */
    protected ApiFilter buildBaseDataFilter(BasedataItem basedataItem, List<String> searchValues) {
    	ApiFilter apiFilter = new ApiFilter();
    	StringBuilder sb = new StringBuilder();
        // For each value, builds a readable condition such as "Number=A01", or the "is empty" text
        // for blank values, keyed by the per-value item for error messages.
        for(String value:searchValues){
        	BasedataEntityType baseType = basedataItem.getRefBDType();
            BasedataItem item = new BasedataItem(basedataItem.getFieldKey(), //
                    basedataItem.getEntityNumber(), basedataItem.getRefBDType(), //
                    basedataItem.getOrgId(), basedataItem.getSearchKey(), value,basedataItem.getBizTag());
            sb.setLength(0);
            sb.append(getDisplayName(baseType,basedataItem.getSearchKey()));
            if(StringUtils.isNotBlank(value)){
                sb.append("=").append(value);
            }else{
                sb.append(ResManager.loadKDString("为空", "ApiBasedataPropConverter_1", "bos-form-metadata", new Object[0]));
            }
            apiFilter.getSearchName().put(item,getDisplayName(baseType, basedataItem.getSearchKey()));
            apiFilter.getFilterDesc().put(item, sb.toString());
        }

        // One value uses "=", several use "in".
        if(searchValues.size() == 1) {
            apiFilter.getFilters().add(new QFilter(basedataItem.getSearchKey(), "=", searchValues.get(0)));
        }else {
            apiFilter.getFilters().add(new QFilter(basedataItem.getSearchKey(), "in", searchValues));
          }
        
        //需要校验基础资料权限时，增加F7过滤和数据规则
        if(getContext().isCheckBasedataPerm()) {
            IDataEntityProperty baseProp = getContext().getModel().getProperty(basedataItem.getFieldKey());
            
            List<QFilter> fieldFilters = FilterUtil.buildBaseDataF7QFilters((IBasedataField)baseProp, getContext().getModel(), null, basedataItem.getEntityNumber(), new ArrayList<>(),"47150e89000000ac", true);
            //单据上下文权限过滤规则
            PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
            QFilter qfilter = permissionService.getDataRuleForBdProp(Long.parseLong(RequestContext.get().getUserId()), null, 
                    getContext().getModel().getDataEntityType().getName(),basedataItem.getFieldKey());
            if(qfilter != null) {
                fieldFilters.add(qfilter);
            }
            
            if(fieldFilters != null) {
                apiFilter.getFilters().addAll(fieldFilters);
            }
        }
        
        return apiFilter;
    }
    
    /**
     * 获取对应基础资料的值
     * @param rowMapper
     * @param srcVal
     * @return
     */
     protected Object convertWebApiValue(RowMapper rowMapper, Object srcVal) {
        // Non-map values, including null, pass through unchanged; execSetValue writes them only
        // when null.
        if(srcVal == null || !(srcVal instanceof Map)){
            return srcVal;
        }
        
        Object id = null;
        DynamicObject obj = null;
        
        BasedataItem basedataItem = buildBasedataItem(rowMapper, srcVal);
        if (basedataItem == null) {
            // buildBasedataItem also returns null for an unknown type or a blank search key;
            // without an "id" such input is reported as invalid and set to null.
            if(!(srcVal instanceof Map) || !((Map<?, ?>)srcVal).containsKey("id")) {
                String errMsg = ResManager.loadKDString("【%s】未传入合法值，请传入id、number或name", "ApiBasedataPropConverter_2", "bos-form-metadata", new Object[0]);
                getContext().addErrorInfo(rowMapper.getExcelRowIndex(), String.format(errMsg, getProp().getDisplayName().toString()));
                return null;
            }
            id = ((Map<?, ?>)srcVal).get("id");
        } else if (getContext().getBasePKs().containsKey(basedataItem)) {
            // Hits here include blanks stored as null and single matches from the query.
            id = getContext().getBasePKs().get(basedataItem);
        } else {
            //基础资料引用所在单据类型时，以单据标识作为字段标识再查找一次
            //需要缓存一下旧的fieldKey，后面查询到id为空时再重新查询
            String oldFieldKey = null;
            // When the field refers to the form's own entity type, the item is checked again with
            // the form's name as field key; that key stays set unless nothing is found under it.
            if(StringUtils.equalsIgnoreCase(basedataItem.getEntityNumber(), getContext().getModel().getDataEntityType().getName())) {
                oldFieldKey = basedataItem.getFieldKey();
                basedataItem.setFieldKey(getContext().getModel().getDataEntityType().getName());
                if (getContext().getBasePKs().containsKey(basedataItem)) {
                    id = getContext().getBasePKs().get(basedataItem);
                }
            }
            
            //未取到时从查询结果中取，必要时恢复旧的fieldKey
            if(id == null){
                BizBasedataPk bizPk = getContext().getBizBasePKs().get(basedataItem);
                // Restores the original field key before the second look into getBizBasePKs.
                if (bizPk == null && oldFieldKey != null) {
                    basedataItem.setFieldKey(oldFieldKey);
                    bizPk = getContext().getBizBasePKs().get(basedataItem);
                }
                if(bizPk != null) {
                    // Duplicate or not-found errors are reported for this row and the field stays
                    // empty.
                    if(bizPk.getError() != null) {
                        getContext().addErrorInfo(rowMapper.getExcelRowIndex(), bizPk.getError());
                        return null;
                    }else {
                        id = bizPk.getPk();
                    }
                }
                   
            }
        }
        
        if(id != null) {
              BasedataEntityType bdType = null;
              // Direct ids have no item, so the type comes from the field itself.
              if(basedataItem == null){
                bdType = getRefBDType(rowMapper);
              }else {
                bdType = basedataItem.getRefBDType();
            }  
            obj = loadFromLocalCache(bdType, id);
        }
        if(obj != null) {
              return obj;
        }
        // When no object is found, the raw id is returned and execSetValue skips writing it.
        return id;
     }
    
    private String buildRepeatError(Map.Entry<BasedataItem, List<Object>> searchResult,ApiFilter filters) {
        StringBuilder sb = new StringBuilder();
        BasedataItem item = searchResult.getKey();
        sb.append(filters.getFilterDesc().get(item));
        for(String msg:filters.getCommonfilterDesc()){
            sb.append('，').append(msg);
        }
        sb.append('，').append(ResManager.loadKDString("符合F7过滤条件", "ApiBasedataPropConverter_3", "bos-form-metadata", new Object[0]));
        String displayName = getDisplayName(getContext().getModel().getDataEntityType(), item.getFieldKey());
        // Lists at most three duplicate keys: keys [1, 2, 3, 4, 5] show as "[1, 2, 3]……".
        return String.format(ResManager.loadKDString("“%1$s”的%2$s在系统中不唯一，重复的%3$s内码：%4$s", "ApiBasedataPropConverter_4", "bos-form-metadata", new Object[0]),
                sb.toString(),displayName, displayName, searchResult.getValue().size() > 3 ? searchResult.getValue().subList(0, 3) + "……" : searchResult.getValue());
    }
    
    /**
     * Same fallback order as getUseOrgId: field org property, then the form's main org.
     */
    private String getUseOrgPropNameOrDefault() {
        String useOrgPropKey = getUserOrgPropName();
        if (StringUtils.isBlank(useOrgPropKey)) {
            useOrgPropKey = getContext().getModel().getDataEntityType().getMainOrg();
        }
        return useOrgPropKey;
    }
    
    protected String getDisplayName(EntityType entityType, String propKey) {
        // "id" and "pid" get fixed labels; any other key uses the property's display name, or the
        // key itself when the property or its name is missing or blank.
        if ("id".equals(propKey)) {
            return ResManager.loadKDString("内码", "ApiBasedataPropConverter_5", "bos-form-metadata", new Object[0]);
        } else if ("pid".equals(propKey)) {
            return ResManager.loadKDString("上级内码", "ApiBasedataPropConverter_6", "bos-form-metadata", new Object[0]);
        }
        IDataEntityProperty prop = EntityTypeUtil.getDataEntityProperty(propKey, entityType, false);
        if (prop == null) {
            return propKey;
        }
        LocaleString displayName = prop.getDisplayName();
        return displayName != null && StringUtils.isNotBlank(displayName.toString()) ? displayName.toString() : propKey;
    }
    
    private String buildExistError(Map.Entry<BasedataItem, List<Object>> searchResult,ApiFilter filters) {
        BasedataItem item = searchResult.getKey();
        StringBuilder sb = new StringBuilder(String.format(ResManager.loadKDString("“%1$s”下“%2$s”", "ApiBasedataPropConverter_7", "bos-form-metadata", new Object[0]),
                getDisplayName(getContext().getModel().getDataEntityType(), item.getFieldKey()),
                filters.getFilterDesc().get(item)));
        sb.append(ResManager.loadKDString("引入不成功。可能的原因是：1、","ApiBasedataPropConverter_8", "bos-form-metadata", new Object[0])).append(
                String.format(ResManager.loadKDString("%1$s不正确；2、不符合基础资料字段查询条件", "ApiBasedataPropConverter_9", "bos-form-metadata", new Object[0]), filters.getSearchName().get(item)));
        // Reasons 1 and 2 are fixed; each common filter description, such as the use-org
        // condition, adds a numbered reason starting at 3.
        int i = 3;
        for(String msg:filters.getCommonfilterDesc()){
            sb.append('；').append(i++).append('、').append(msg).append(ResManager.loadKDString("不存在或没有使用权限", "ApiBasedataPropConverter_10", "bos-form-metadata", new Object[0]));
        }
        sb.append('。');
        return sb.toString();
    }
    
    protected BasedataItem bulidItem(RowMapper rowMapper, Object srcVal){
        // Wrapper over buildBasedataItem for subclasses.
        return buildBasedataItem(rowMapper, srcVal);
    }
    
    protected boolean isContainsItem(BasedataItem basedataItem){
        // True only when the item, including its search value, is already resolved in the context.
        return getContext().getBasePKs().containsKey(basedataItem);
    }
    
    protected BasedataItem rebulidBaseDataItem(BasedataItem basedataItem, String searchValue){
        // Copies the item with a new search value, also keeping its version-control setting, which
        // the other rebuilds in this class leave out.
        return new BasedataItem(basedataItem.getFieldKey(), //
                basedataItem.getEntityNumber(), basedataItem.getRefBDType(), //
                basedataItem.getOrgId(), basedataItem.getSearchKey(), searchValue,basedataItem.getBizTag(),basedataItem.getVersionControl());
    }
    
    protected List<QFilter> getF7QFilter(IDataEntityProperty baseProp,IDataModel model,String formShowParameterAppId,BasedataItem basedataItem){
        // Same F7 filter build as buildBaseDataFilter, but with a caller-given app id.
        return FilterUtil.buildBaseDataF7QFilters((IBasedataField)baseProp, model, formShowParameterAppId, basedataItem.getEntityNumber(), new ArrayList<>(),"47150e89000000ac", true);
    }
    
    /**
     * Repeats the lookup of convertWebApiValue: checks getBizBasePKs under the current field key,
     * then under oldFieldKey; an error is reported for the row and flagged, and the given id is
     * returned unchanged when nothing is found.
     */
    protected AssignmentIdResult assignmentId(RowMapper rowMapper, Object id, BasedataItem basedataItem,String oldFieldKey) {
        boolean isContainsError = false;
        BizBasedataPk bizPk = getContext().getBizBasePKs().get(basedataItem);
        if (bizPk == null && oldFieldKey != null) {
            basedataItem.setFieldKey(oldFieldKey);
            bizPk = getContext().getBizBasePKs().get(basedataItem);
        }
        if(bizPk != null) {
            if(bizPk.getError() == null) {
                id = bizPk.getPk();
            }else {
                getContext().addErrorInfo(rowMapper.getExcelRowIndex(), bizPk.getError());
                isContainsError = true;
            }
        }
        
        return new AssignmentIdResult(id, isContainsError);
    }
    
    protected Object getPKFromItem(BasedataItem basedataItem){
        // Returns null both for a missing item and for a blank value that was stored as null.
        return getContext().getBasePKs().get(basedataItem);
    }
    
    
    /**
     * 获取当前基础资料字段显示名称
     * @return
     */
    protected String getBaseDataPropDisplayName(){
        IDataEntityProperty prop = getProp();
        LocaleString displayName = prop.getDisplayName();
        // Falls back to the property name when the display name is missing or blank.
        if(displayName == null){
            return prop.getName();
        }
        if(StringUtils.isNotBlank(displayName.toString())){
            return displayName.toString();
        }
        return prop.getName();
    }

}
