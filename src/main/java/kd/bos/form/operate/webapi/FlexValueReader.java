/*
 * Turns flex-field input, given as lists of item names and "key:=value" strings, into saved flex
 * records and returns or caches their ids. getFlexValue handles one cache key at a time: it
 * queries each base-data item on its own, checks it, and saves with FlexService.save.
 * getFlexValues handles a set of keys in a batch: it resolves items from the lookup maps that
 * getBaseValues and getAssistBaseValues fill beforehand, collects errors per key, and saves each
 * flex entity type with one batchSaveFlexData call. Both paths share this instance's id and error
 * caches and the context's base-PK, base-object and superior-org caches. Assistant-data items are
 * also checked against the main organization according to their control strategy.
 */
package kd.bos.form.operate.webapi;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.flex.FlexService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IAssistantDataService;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;

public class FlexValueReader {
    private static final String BOS_FORM_METADATA = "bos-form-metadata";
    /**
     * The constants below include the column name read to choose an assistant item's org control
     * strategy, and the group entity and column used for the class-organization check.
     */
    private static Log log = LogFactory.getLog(FlexValueReader.class);
    public static final String CTRLSTRATEGY = "ctrlstrategy";
    public static final String BOS_ASSISTANTDATAGROUP = "bos_assistantdatagroup";
    public static final String CREATEORG = "createorg";
    /**
     * Fallback org function id that getOrgFuncId returns when the form's main-org property gives
     * none.
     */
    private static final String DEFAULT_ORGFUNCID = "16";
    private ApiPropConvertContext context;
    /**
     * Maps each resolved flex input to the id of its saved flex record, so equal inputs reuse one
     * record and skip database work for the life of this reader.
     */
    private Map<FlexValueCacheKey, Object> cacheFlexValues = new HashMap<>();
    /**
     * Holds the joined error text for each key that failed in getFlexValues; getFlexValue rethrows
     * it instead of retrying that key.
     */
    private Map<FlexValueCacheKey, String> cacheFlexValueErrors = new HashMap<>();
    /**
     * Maps a base-data primary key (as a string) to its search value; getBaseValues fills it and
     * setFlexObjectBaseRefObj reads it.
     */
    private Map<String, String> idsearchValue = new HashMap<>();

    public FlexValueReader(ApiPropConvertContext context) {
        this.context = context;
    }

    /**
     * Passes 0 as the base primary key, so all calls through this overload with equal items share
     * one cache entry.
     */
    @Deprecated
    public Object getFlexValue(BasedataProp basedataProp, FlexProp flexProp, FlexEntityType flexEntityType,
        Map<String, Object> flexValue) {
        return getFlexValue(basedataProp, flexProp, flexEntityType, flexValue, 0);
    }

    public Object getFlexValue(BasedataProp basedataProp, FlexProp flexProp, FlexEntityType flexEntityType,
        Map<String, Object> flexValue, Object basePk) {
        // When the key has no flex items there is nothing to save, so null is returned without
        // touching any cache.
        FlexValueCacheKey cacheKey = FlexValueCacheKey.create(basedataProp, flexProp, flexEntityType, flexValue, basePk);
        if (cacheKey.getFlexItems().isEmpty()) {
            return null;
        }
        if (cacheFlexValues.containsKey(cacheKey)) {
            // A cache hit returns a new {"id": flexId} object, the same shape as a fresh save, so
            // callers cannot tell the two apart.
            JSONObject jsonData = new JSONObject();
            jsonData.put("id", cacheFlexValues.get(cacheKey));
            log.info("----find flexdata from cache--cacheFlexValues.containsKey(" + basedataProp.getName() + ", "
                + flexProp.getName() + ", " + basePk + ")");
            return jsonData;
        }
        // Only getFlexValues records errors; a key that failed there fails here at once with the
        // same message.
        String error = cacheFlexValueErrors.get(cacheKey);
        if (StringUtils.isNotBlank(error)) {
            throw new KDBizException(error);
        }

        log.info("kd.bos.form.operate.webapi.FlexValueReader.getFlexValue----flexdata缓存无效！！");
        DynamicObject flexObject = new DynamicObject(flexEntityType);
        Long mainOrgId = context.getMainOrgId();

        // Flex items and their values are parallel lists, so index i pairs an item's property name
        // with its raw value.
        for (int i = 0; i < cacheKey.getFlexItems().size(); i++) {
            String itemPropName = cacheKey.getFlexItems().get(i);
            IDataEntityProperty flexItemProp = flexEntityType.findProperty(itemPropName);
            // Text items take the raw value as is; items of any other property type are left
            // unset.
            if (flexItemProp instanceof TextProp) {
                flexObject.set(flexItemProp, cacheKey.getFlexItemValues().get(i));
            } else if (flexItemProp instanceof BasedataProp) {
                // Base-data values come as "key:=value", e.g. "number:=A001" gives fv =
                // ["number","A001"]; null or single-part results are padded below so fv[0] and
                // fv[1] always exist.
                String[] fv = StringUtils.split(cacheKey.getFlexItemValues().get(i), ":=");
                if (fv == null) {
                    fv = new String[] {"", ""};
                }
                if (fv != null && fv.length == 1) {
                    fv = new String[] {fv[0], ""};
                }
                BasedataProp flexItemBaseProp = (BasedataProp)flexItemProp;
                BasedataItem basedataItem = new BasedataItem(flexItemProp.getName(), flexItemBaseProp.getBaseEntityId(),
                    (BasedataEntityType)flexItemBaseProp.getComplexType(), mainOrgId, fv[0], fv[1]);
                BasedataEntityType type = (BasedataEntityType)flexItemBaseProp.getComplexType();
                String forbidStatusKey = type.getForbidStatus();
                Object flexItemId = null;
                // With key "id" the value is the primary key itself; it is parsed to a long when
                // the primary key is a LongProp, so a non-numeric value throws
                // NumberFormatException.
                if ("id".equals(fv[0])) {
                    if (type.getPrimaryKey() instanceof LongProp) {
                        flexItemId = Long.parseLong(fv[1]);
                    } else {
                        flexItemId = fv[1];
                    }
                } else {
                    // The context's base-PK map is keyed by BasedataItem and shared across calls,
                    // so a value resolved once is not queried again.
                    if (context.getBasePKs().containsKey(basedataItem)) {
                        flexItemId = context.getBasePKs().get(basedataItem);
                    } else {
                        String entityName = basedataItem.getEntityNumber();
                        String selectProperties = "id";
                        IBaseDataService baseDataService = context.getModel()
                            .getService(IBaseDataService.class);
                        List<QFilter> filters = new ArrayList<>(3);
                        filters.add(new QFilter(basedataItem.getSearchKey(), "=", basedataItem.getSearchValue()));
                        // Org filtering is added only for a real main org: assistant data uses the
                        // assistant service's filter for its type id, and other base data uses the
                        // base-data service's filter.
                        if (mainOrgId != null && mainOrgId != 0) {
                            if (flexItemProp instanceof AssistantProp) {
                                AssistantProp assistantProp = (AssistantProp)flexItemProp;
                                IAssistantDataService assistantDataService = ServiceFactory
                                    .getService(IAssistantDataService.class);
                                QFilter filter = assistantDataService
                                    .getAssistantDataFilter(Long.parseLong(assistantProp.getAsstTypeId()), mainOrgId);
                                filters.add(filter);
                            } else {
                                filters.add(baseDataService.getBaseDataFilter(entityName, mainOrgId));
                            }
                        }
                        if (StringUtils.isNotBlank(forbidStatusKey) && !type.getProperty(forbidStatusKey).isDbIgnore()) {
                            // 排除禁用状态的数据
                            filters.add(new QFilter(forbidStatusKey, "!=", "0"));
                        }
                        DynamicObject[] objectArr;
                        // Entities under base-data control with a main org are queried through
                        // queryBaseData with all filters joined by AND into the first one. The
                        // matching ids are de-duplicated and then loaded. Otherwise the plain ORM
                        // load is used.
                        if (baseDataService.checkBaseDataCtrl(entityName)) {
                            if (mainOrgId != null && mainOrgId != 0) {
                                QFilter filter = filters.get(0);
                                for (int j = 1; j < filters.size(); j++) {
                                    filter.and(filters.get(j));
                                }
                                DynamicObjectCollection collection =
                                    baseDataService.queryBaseData(entityName, mainOrgId, filter, selectProperties);
                                IDSet idSet = new IDSet();
                                collection.forEach(dynamicObject -> idSet.add(dynamicObject.get("id")));
                                objectArr = BusinessDataReader.load(idSet.toArray(),
                                    getSubEntityType(entityName, selectProperties), true);
                            } else {
                                objectArr = load(entityName, selectProperties, filters.toArray(new QFilter[0]));
                            }
                        } else {
                            // Without base-data control, assistant data is narrowed to its group
                            // by the type id, and the type id is set as the item's biz tag.
                            if (flexItemProp instanceof AssistantProp) {
                                AssistantProp assistantProp = (AssistantProp)flexItemProp;
                                filters.add(new QFilter("group", "=", Long.parseLong(assistantProp.getAsstTypeId())));
                                basedataItem.setBizTag(assistantProp.getAsstTypeId());
                            }
                            objectArr = load(entityName, selectProperties, filters.toArray(new QFilter[0]));
                        }
                        // The lookup must find exactly one row: none gives a "no enabled data"
                        // error, and more than one gives a "multiple records for key=value" error.
                        if (objectArr == null || objectArr.length == 0) {
                            throw new KDBizException(String.format(ResManager.loadKDString(
                                "弹性域属性“%1$s.%2$s”找不到启用的数据：%3$s", "FlexValueReader_0", BOS_FORM_METADATA, new Object[0]),
                                flexProp.getDisplayName(), flexItemBaseProp.getDisplayName().toString(), fv[1]));
                        } else if (objectArr.length > 1) {
                            throw new KDBizException(String.format(ResManager.loadKDString(
                                "弹性域属性“%1$s.%2$s”, 根据%3$s=%4$s找到多条记录", "FlexValueReader_1", BOS_FORM_METADATA, new Object[0]),
                                flexProp.getDisplayName(), flexItemBaseProp.getDisplayName().toString(),
                                basedataItem.getSearchKey(), basedataItem.getSearchValue()));
                        }
                        DynamicObject idObject = objectArr != null && objectArr.length > 0 ? objectArr[0] : null;
                        if (idObject != null) {
                            flexItemId = idObject.getPkValue();
                            // Storing the id in the context lets later items and later calls with
                            // the same search reuse it.
                            context.getBasePKs().put(basedataItem, flexItemId);
                        }
                    }
                }
                // The query loaded only "id", so the full object is read again through the cache
                // by primary key. The forbid status is checked a second time, which also covers
                // ids given directly with the "id" key.
                if (StringUtils.isNotBlank(flexItemId)) {
                    Map<Object, DynamicObject> rets =
                        BusinessDataReader.loadFromCache(new Object[] {flexItemId}, type);
                    DynamicObject flexItemObj = rets.get(flexItemId);
                    if (flexItemObj != null && (StringUtils.isBlank(forbidStatusKey)
                        || !"0".equals(flexItemObj.getString(forbidStatusKey)))) {// 检查数据存在且未禁用
                        flexObject.set(flexItemProp, flexItemObj);
                        // Both the referenced object and the "<item>_id" column are set, so the
                        // flex record carries the reference and its raw key.
                        flexObject.set(flexItemProp.getName() + "_id", flexItemObj.getPkValue());

                        // 校验辅助资料属性与业务组织的关系
                        validataAssistantPropWithOrgFilter(context.getMainOrgId(), flexItemProp, flexItemObj, flexProp,
                            flexItemBaseProp, fv);
                    } else {
                        throw new KDBizException(String.format(ResManager.loadKDString(
                            "弹性域属性“%1$s.%2$s”数据不存在：%3$s", "FlexValueReader_2", BOS_FORM_METADATA, new Object[0]),
                            flexProp.getDisplayName(), flexItemBaseProp.getDisplayName().toString(), fv[1]));
                    }
                }
            }
        }

        // The id is cached only after a successful save; any exception above leaves both caches
        // untouched for this key.
        Object flexId = FlexService.save(flexEntityType, flexObject);
        cacheFlexValues.put(cacheKey, flexId);
        JSONObject jsonData = new JSONObject();
        jsonData.put("id", flexId);

        log.info("----no cache found, save flexdata into db--(" + basedataProp.getName() + ", " + flexProp.getName()
            + ", " + basePk + ")--" + jsonData);
        return jsonData;
    }

    /**
     * Loads the rows that match the filters and indexes them in baseObjMap[entityName] by their
     * searchKey value, which getFlexValues then reads. A second row with the same value throws,
     * because a later lookup by that value would be ambiguous.
     */
    public void getBaseValues(Map<String, Map<Object, DynamicObject>> baseObjMap, String entityName, String searchKey,
        QFilter[] filters) {
        String searchProperties = "id, " + searchKey;
        // Assistant-data detail rows also load the main-org and control-strategy columns, which
        // validateAssistantPropByOrg reads later. The trailing space is trimmed by
        // getSubEntityType.
        if ("bos_assistantdata_detail".equals(entityName)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
            searchProperties = searchProperties + ", " + dataEntityType.getMainOrg();
            searchProperties = searchProperties + "," + CTRLSTRATEGY + " ";
        }
        DynamicObject[] objectArr = load(entityName, searchProperties, filters);
        Map<Object, DynamicObject> searchObject = baseObjMap.get(entityName);
        if (searchObject == null) {
            searchObject = new HashMap<>(16);
            baseObjMap.put(entityName, searchObject);
        }
        for (DynamicObject obj : objectArr) {
            Object searchValue = obj.get(searchKey);
            // Multilingual values are turned into strings so they match the plain string search
            // values used in lookups.
            if (searchValue instanceof OrmLocaleValue) {
                searchValue = searchValue.toString();
            }
            if (searchObject.containsKey(searchValue)) {
                throw new KDBizException(String.format(
                    ResManager.loadKDString("弹性域属性%1$s=%2$s找到多条记录", "FlexValueReader_3", BOS_FORM_METADATA,
                        new Object[0]),
                    searchKey, searchValue));
            }
            searchObject.put(searchValue, obj);
            // Keeps the reverse id-to-search-value mapping that setFlexObjectBaseRefObj uses.
            idsearchValue.put(obj.getPkValue().toString(), searchValue.toString());
        }
    }

    /**
     * Works like getBaseValues but keys each row as "asstTypeId.value", e.g. type "1001" and value
     * "RED" give "1001.RED". This matches the key getFlexValues builds for AssistantProp items, so
     * equal codes in different assistant types do not clash. It does not fill idsearchValue.
     */
    public void getAssistBaseValues(Map<String, Map<Object, DynamicObject>> baseObjMap, String entityName,
        String searchKey, String asstTypeId, QFilter[] filters) {
        String searchProperties = "id, " + searchKey;
        if ("bos_assistantdata_detail".equals(entityName)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
            searchProperties = searchProperties + ", " + dataEntityType.getMainOrg();
            searchProperties = searchProperties + "," + CTRLSTRATEGY + " ";
        }
        DynamicObject[] objectArr = load(entityName, searchProperties, filters);
        Map<Object, DynamicObject> searchObject = baseObjMap.get(entityName);
        if (searchObject == null) {
            searchObject = new HashMap<>(16);
            baseObjMap.put(entityName, searchObject);
        }
        for (DynamicObject obj : objectArr) {
            Object searchValue = obj.get(searchKey);
            if (searchValue instanceof OrmLocaleValue) {
                searchValue = searchValue.toString();
            }
            String searchValueKey = String.format("%s.%s", asstTypeId, searchValue);
            if (searchObject.containsKey(searchValueKey)) {
                throw new KDBizException(String.format(
                    ResManager.loadKDString("弹性域属性%1$s=%2$s找到多条记录", "FlexValueReader_3", BOS_FORM_METADATA,
                        new Object[0]),
                    searchKey, searchValueKey));
            }
            searchObject.put(searchValueKey, obj);
        }
    }

    /**
     * Resolves every key not already cached as a success or an error, then saves the new flex
     * records grouped by flex entity type. Items that are not given by id must already be indexed
     * in baseObjMap under their base entity id.
     */
    public void getFlexValues(Map<String, Map<Object, DynamicObject>> baseObjMap,
        Set<FlexValueCacheKey> fvCacheKeySet) {
        Long mainOrgId = context.getMainOrgId();
        Map<FlexEntityType, List<DynamicObject>> flexObjs = new HashMap<>(16);
        Map<DynamicObject, FlexValueCacheKey> cacheKeyObjMap = new HashMap<>(16);
        for (FlexValueCacheKey cacheKey : fvCacheKeySet) {
            if (cacheFlexValues.containsKey(cacheKey) || cacheFlexValueErrors.containsKey(cacheKey)) {
                continue;
            }
            FlexEntityType flexEntityType = cacheKey.getflexType();
            DynamicObject flexObject = new DynamicObject(flexEntityType);
            StringBuilder errBuilder = new StringBuilder();
            for (int i = 0; i < cacheKey.getFlexItems().size(); i++) {
                String itemPropName = cacheKey.getFlexItems().get(i);
                IDataEntityProperty flexItemProp = flexEntityType.findProperty(itemPropName);
                if (flexItemProp instanceof TextProp) {
                    // flexObject becomes null once any item of this key has failed, and the
                    // remaining items are then only checked so that all their errors are
                    // collected.
                    if (flexObject != null) {
                        flexObject.set(flexItemProp, cacheKey.getFlexItemValues().get(i));
                    }
                } else if (flexItemProp instanceof BasedataProp) {
                    String[] fv = StringUtils.split(cacheKey.getFlexItemValues().get(i), ":=");
                    if (fv == null) {
                        fv = new String[] {"", ""};
                    }
                    if (fv != null && fv.length == 1) {
                        fv = new String[] {fv[0], ""};
                    }
                    BasedataProp flexItemBaseProp = (BasedataProp)flexItemProp;
                    BasedataItem basedataItem =
                        new BasedataItem(flexItemProp.getName(), flexItemBaseProp.getBaseEntityId(),
                            (BasedataEntityType)flexItemBaseProp.getComplexType(), mainOrgId, fv[0], fv[1]);
                    Object flexItemId = null;
                    DynamicObject flexDataEntity = null;
                    boolean hasId = "id".equals(fv[0]);
                    // Id-keyed items take their object from baseObjMap when present; when absent
                    // the id is still stored, and no error is logged for them further down.
                    if (hasId) {
                        BasedataEntityType type = (BasedataEntityType)flexItemBaseProp.getComplexType();
                        if (type.getPrimaryKey() instanceof LongProp) {
                            flexItemId = Long.parseLong(fv[1]);
                        } else {
                            flexItemId = fv[1];
                        }
                        Map<Object, DynamicObject> searchObject = baseObjMap
                            .getOrDefault(flexItemBaseProp.getBaseEntityId(), new HashMap<>(1));
                        flexDataEntity = searchObject.get(flexItemId);
                    } else if (context.getBasePKs().containsKey(basedataItem)) {
                        flexItemId = context.getBasePKs().get(basedataItem);
                        flexDataEntity = context.getBaseObjs()
                            .computeIfAbsent(basedataItem.getEntityNumber(), x -> new HashMap<>(1)).get(flexItemId);
                    } else {
                        Map<Object, DynamicObject> searchObject =
                            baseObjMap.get(flexItemBaseProp.getBaseEntityId());
                        String searchValueKey = basedataItem.getSearchValue();
                        // Assistant items are looked up under "asstTypeId.value", the key
                        // getAssistBaseValues wrote; others use the bare search value.
                        if (flexItemProp instanceof AssistantProp) {
                            basedataItem.setBizTag(((AssistantProp)flexItemProp).getAsstTypeId());
                            searchValueKey = String.format("%s.%s", ((AssistantProp)flexItemProp).getAsstTypeId(),
                                basedataItem.getSearchValue());
                        }
                        DynamicObject obj = searchObject.get(searchValueKey);
                        String error = null;
                        if (obj == null) {
                            error = String.format(ResManager.loadKDString("弹性域属性[%1$s]找不到启用的数据：[%2$s]",
                                "FlexValueReader_4", BOS_FORM_METADATA, new Object[0]),
                                flexItemBaseProp.getDisplayName().toString(), fv[1]);
                        } else {
                            // 校验辅助资料属性与业务组织的关系
                            error = validataAssistantPropWithOrgFilter(context.getMainOrgId(), flexItemProp, obj,
                                flexItemBaseProp, fv);
                        }
                        // An error is joined with the others for this key, and the loop moves on
                        // to the next item without caching anything for this one.
                        if (StringUtils.isNotBlank(error)) {
                            errBuilder.append(error).append("，");
                            flexObject = null;
                            continue;
                        }
                        if (obj != null) {
                            flexItemId = obj.getPkValue();
                            flexDataEntity = obj;
                        }
                        // Success is written to both context caches, so a later key with the same
                        // item takes the basePKs branch above.
                        context.getBasePKs().put(basedataItem, flexItemId);
                        context.getBaseObjs().computeIfAbsent(basedataItem.getEntityNumber(), x -> new HashMap<>(1))
                            .put(flexItemId, flexDataEntity);
                    }
                    if (flexObject != null) {
                        String key = flexItemProp.getName() + "_id";
                        flexObject.set(key, flexItemId);
                        // A missing data object is only logged for search-key items; the "_id"
                        // column is still set, so the record is saved with the key alone.
                        if (flexDataEntity == null) {
                            if (!hasId) {
                                String errorMsg =
                                    String.format(ResManager.loadKDString("找不到弹性域维度内基础资料数据包，ID为：%1$s，基础资料类型为：%2$s",
                                        "FlexValueReader_0", "bos-import", new Object[0]), flexItemId,
                                        flexItemBaseProp.getBaseEntityId());
                                log.error(errorMsg);
                            }
                        } else {
                            flexObject.set(flexItemBaseProp.getName(), flexDataEntity);
                        }
                    }
                }
            }
            // Drops the trailing separator, e.g. errors "A" and "B" are stored as "A，B". The key
            // is then skipped by both this method and getFlexValue.
            if (errBuilder.length() > 0) {
                cacheFlexValueErrors.put(cacheKey, errBuilder.substring(0, errBuilder.length() - 1));
            }
            // A list is created for the type even when this key failed, so a type whose keys all
            // failed reaches the save loop with an empty list.
            List<DynamicObject> list = flexObjs.get(flexEntityType);
            if (list == null) {
                list = new ArrayList<>();
                flexObjs.put(flexEntityType, list);
            }
            if (flexObject != null) {
                list.add(flexObject);
                cacheKeyObjMap.put(flexObject, cacheKey);
            }
        }

        // save to db
        for (Map.Entry<FlexEntityType, List<DynamicObject>> entry : flexObjs.entrySet()) {
            FlexEntityType fet = entry.getKey();
            List<DynamicObject> list = entry.getValue();
            List<FlexEntireData> flexEntireDatas = new ArrayList<>(10);
            Map<FlexValueCacheKey, FlexEntireData> map = new HashMap<>(16);
            // Each object is wrapped in a FlexEntireData and remembered against its cache key, so
            // the ids can be read back after the batch save.
            for (DynamicObject obj : list) {
                FlexValueCacheKey fvc = cacheKeyObjMap.get(obj);
                FlexEntireData flexEntireData = new FlexEntireData();
                flexEntireData.setFlexData(fet, obj);
                flexEntireDatas.add(flexEntireData);
                map.put(fvc, flexEntireData);
            }
            FlexService.batchSaveFlexData(fet, flexEntireDatas);
            for (Map.Entry<FlexValueCacheKey, FlexEntireData> fvEntry : map.entrySet()) {
                // Ids are read from the FlexEntireData objects after batchSaveFlexData returns and
                // cached under their keys.
                cacheFlexValues.put(fvEntry.getKey(), fvEntry.getValue().getId());
            }
        }
    }

    /**
     * Sets the referenced object for a non-assistant item. It finds the search value through
     * idsearchValue and looks it up in baseObjMap. When that fails, it loads an id-only object by
     * primary key.
     */
    private void setFlexObjectBaseRefObj(Map<String, Map<Object, DynamicObject>> baseObjMap, DynamicObject flexObject,
        BasedataProp flexItemBaseProp, Object flexItemId) {
        if (flexItemBaseProp instanceof AssistantProp) {
            return;
        }
        String searchValue = idsearchValue.get(flexItemId.toString());
        Map<Object, DynamicObject> searchObject =
            baseObjMap.getOrDefault(flexItemBaseProp.getBaseEntityId(), new HashMap<>());
        DynamicObject obj = searchObject.get(searchValue);
        if (obj == null) {
            String selectProperties = "id";
            DynamicObjectType type = getSubEntityType(flexItemBaseProp.getBaseEntityId(), selectProperties);
            obj = BusinessDataReader.loadSingle(flexItemId, type, true);
        }
        flexObject.set(flexItemBaseProp.getName(), obj);
    }

    /**
     * Builds the filters for an item's base data: it leaves out rows whose forbid status is "0"
     * and, for assistant data, keeps only the item's type group.
     */
    private List<QFilter> getFilter(BasedataProp flexItemProp) {
        BasedataEntityType type = (BasedataEntityType)flexItemProp.getComplexType();
        String forbidStatusKey = type.getForbidStatus();

        List<QFilter> filters = new ArrayList<>();
        if (StringUtils.isNotBlank(forbidStatusKey) && !type.getProperty(forbidStatusKey).isDbIgnore()) {
            // 排除禁用状态的数据
            filters.add(new QFilter(forbidStatusKey, "!=", "0"));
        }
        if (flexItemProp instanceof AssistantProp) {
            AssistantProp assistantProp = (AssistantProp)flexItemProp;
            filters.add(new QFilter("group", "=", Long.parseLong(assistantProp.getAsstTypeId())));
        }

        return filters;
    }

    /**
     * 校验辅助资料
     **/
    private boolean validateAssistantPropByOrg(IDataEntityProperty flexItemProp, DynamicObject flexItemObj,
        Long mainOrgId, Optional<List<Long>> mainOrgSuperiorOrgs) {

        // The strategy decides which organization must match the main org. A blank strategy counts
        // as creator-org-and-subordinates, and an unknown strategy leaves flag true, so the item
        // passes.
        MainEntityType flexEntityType = (MainEntityType)((AssistantProp)flexItemProp).getComplexType();
        boolean flag = true;
        String flexItemCtrlStrategy = flexItemObj.getString(CTRLSTRATEGY);
        if (StringUtils.isEmpty(flexItemCtrlStrategy)) {
            flexItemCtrlStrategy = FlexPropCtrlStrategyTypeEnum.CREATORORG_AND_SUBORDINATE.getType();
        }
        // 分类创建组织内含下级
        if (flexItemCtrlStrategy.equals(FlexPropCtrlStrategyTypeEnum.CLASSORG_AND_SUBORDINATE.getType())) {
            flag = validateAssitantPropByOrgForCLassOrg((AssistantProp)flexItemProp, mainOrgId, mainOrgSuperiorOrgs);
        }
        // 创建组织内含下级
        if (flexItemCtrlStrategy.equals(FlexPropCtrlStrategyTypeEnum.CREATORORG_AND_SUBORDINATE.getType())) {
            flag = validateAssitantPropByOrgForCreator(flexItemObj, flexEntityType, mainOrgId, mainOrgSuperiorOrgs);
        }
        // 私有，只与主组织本身比较
        if (flexItemCtrlStrategy.equals(FlexPropCtrlStrategyTypeEnum.PRIVATE.getType())) {
            flag = validateAssitantPropByOrgForPrivate(flexItemObj, flexEntityType, mainOrgId);

        }
        return flag;
    }

    /**
     * Private data passes only when its own org equals the main org, e.g. item org 100 and main
     * org 100 pass, while 200 fails.
     */
    private boolean validateAssitantPropByOrgForPrivate(DynamicObject flexItemObj, MainEntityType flexEntityType,
        Long mainOrgId) {
        Object value = flexItemObj.get(flexEntityType.getMainOrg());
        Long flexPropOrgId = (Long)((DynamicObject)value).getPkValue();
        return mainOrgId.equals(flexPropOrgId);
    }

    /**
     * Passes when the item's org is the main org or one of its superiors, so data created higher
     * up is usable below. An empty superior list means only an exact match passes.
     */
    private boolean validateAssitantPropByOrgForCreator(DynamicObject flexItemObj, MainEntityType flexEntityType,
        Long mainOrgId, Optional<List<Long>> mainOrgSuperiorOrgs) {
        Object value = flexItemObj.get(flexEntityType.getMainOrg());
        Long flexPropOrgId = (Long)((DynamicObject)value).getPkValue();
        return mainOrgId.equals(flexPropOrgId)
            || mainOrgSuperiorOrgs.orElseGet(() -> new ArrayList<>(0)).contains(flexPropOrgId);
    }

    /**
     * Loads the assistant-data group by type id and compares its creating org with the main org
     * and its superiors, instead of using the item's own org.
     */
    private boolean validateAssitantPropByOrgForCLassOrg(AssistantProp flexItemProp, Long mainOrgId,
        Optional<List<Long>> mainOrgSuperiorOrgs) {
        String asstTypeId = flexItemProp.getAsstTypeId();
        DynamicObject groupDynamicObject =
            BusinessDataReader.loadSingle(asstTypeId, BOS_ASSISTANTDATAGROUP, CREATEORG);
        Long flexPropOrgId = (Long)((DynamicObject)groupDynamicObject.get(CREATEORG)).getPkValue();
        return mainOrgId.equals(flexPropOrgId)
            || mainOrgSuperiorOrgs.orElseGet(() -> new ArrayList<>(0)).contains(flexPropOrgId);
    }

    /**
     * The throwing variant, used by getFlexValue: it returns quietly for non-assistant items or a
     * null main org, and throws a "data does not exist" error when the org check fails.
     */
    public void validataAssistantPropWithOrgFilter(Long mainOrgId, IDataEntityProperty flexItemProp,
        DynamicObject flexItemObj, FlexProp flexProp, BasedataProp flexItemBaseProp, String[] fv) {
        if (flexItemProp instanceof AssistantProp) {
            if (mainOrgId == null) {
                return;
            }
            // The main org's superiors are fetched once and kept on the context. The cached flag
            // is set even when the service returns null, which is stored as an empty Optional.
            if (!context.isCacheMainOrgSuperiorOrgs()) {
                String orgFuncId = getOrgFuncId(context.getModel().getDataEntityType());
                IOrgService orgService = ServiceFactory.getService(IOrgService.class);
                List<Long> allSuperiorOrgs = orgService.getAllSuperiorOrgs(orgFuncId, mainOrgId);
                context.setCacheMainOrgSuperiorOrgs(true);
                context.setMainOrgSuperiorOrgs(Optional.ofNullable(allSuperiorOrgs));
            }
            Optional<List<Long>> mainOrgSuperiorOrgs = context.getMainOrgSuperiorOrgs();
            // 校验获取的上级组织
            boolean validated =
                validateAssistantPropByOrg(flexItemProp, flexItemObj, mainOrgId, mainOrgSuperiorOrgs);
            if (!validated) {
                throw new KDBizException(String.format(ResManager.loadKDString(
                    "弹性域属性“%1$s.%2$s”数据不存在：%3$s", "FlexValueReader_2", BOS_FORM_METADATA, new Object[0]),
                    flexProp.getDisplayName(), flexItemBaseProp.getDisplayName().toString(), fv[1]));
            }
        }
    }

    /**
     * The non-throwing variant, used by getFlexValues: it returns null when the item passes or is
     * not checked, and otherwise returns the message for the caller to collect.
     */
    public String validataAssistantPropWithOrgFilter(Long mainOrgId, IDataEntityProperty flexItemProp,
        DynamicObject flexItemObj, BasedataProp flexItemBaseProp, String[] fv) {
        String error = null;
        if (flexItemProp instanceof AssistantProp) {
            if (mainOrgId == null) {
                return null;
            }
            if (!context.isCacheMainOrgSuperiorOrgs()) {
                String orgFuncId = getOrgFuncId(context.getModel().getDataEntityType());
                IOrgService orgService = ServiceFactory.getService(IOrgService.class);
                List<Long> allSuperiorOrgs = orgService.getAllSuperiorOrgs(orgFuncId, mainOrgId);
                context.setCacheMainOrgSuperiorOrgs(true);
                context.setMainOrgSuperiorOrgs(Optional.ofNullable(allSuperiorOrgs));
            }
            Optional<List<Long>> mainOrgSuperiorOrgs = context.getMainOrgSuperiorOrgs();
            // 校验获取的上级组织
            boolean validated =
                validateAssistantPropByOrg(flexItemProp, flexItemObj, mainOrgId, mainOrgSuperiorOrgs);
            if (!validated) {
                error = String.format(ResManager.loadKDString("弹性域属性“%1$s”找不到启用的数据：%2$s",
                    "FlexValueReader_4", BOS_FORM_METADATA, new Object[0]),
                    flexItemBaseProp.getDisplayName().toString(), fv[1]);
            }
        }
        return error;
    }

    /**
     * Reads the item's main-org reference through its entity type and returns that org's primary
     * key; it expects a Long key.
     */
    private long getFlexPropOrgId(IDataEntityProperty flexItemProp, DynamicObject flexItemObj) {
        MainEntityType flexEntityType = (MainEntityType)((AssistantProp)flexItemProp).getComplexType();
        Object value =
            flexEntityType.getProperty(flexEntityType.getMainOrg()).getValue(flexItemObj);
        return (Long)((DynamicObject)value).getPkValue();
    }

    /**
     * Uses the org function of the form's main-org property and falls back to the default when the
     * form has no main org, the property is missing, or its function is blank.
     */
    private String getOrgFuncId(MainEntityType mainEntityType) {
        if (StringUtils.isBlank(mainEntityType.getMainOrg())) {
            return DEFAULT_ORGFUNCID;
        }
        MainOrgProp org = (MainOrgProp)mainEntityType.getProperty(mainEntityType.getMainOrg());
        if (org == null) {
            return DEFAULT_ORGFUNCID;
        }
        String orgfuncid = org.getOrgFunc();
        if (StringUtils.isBlank(orgfuncid)) {
            return DEFAULT_ORGFUNCID;
        }
        return orgfuncid;
    }

    /**
     * Removes duplicate ids and keeps the order in which they first appear, e.g. adding 5, 7, 5
     * gives [5, 7].
     */
    private static class IDSet {
        private final Set<Object> sameSet = new HashSet<>(16);
        private final List<Object> idList = new ArrayList<>(10);

        void add(Object obj) {
            if (sameSet.add(obj)) {
                idList.add(obj);
            }
        }

        Object[] toArray() {
            return idList.toArray();
        }
    }

    /**
     * Splits the comma list and trims each name, e.g. "id, number" gives {"id","number"}, so the
     * returned type holds only those properties.
     */
    private static DynamicObjectType getSubEntityType(String entityName, String selectProperties) {
        String[] properties = selectProperties.split(",");
        Set<String> select = new HashSet<>(properties.length);
        for (String prop : properties) {
            select.add(prop.trim());
        }
        return EntityMetadataCache.getSubDataEntityType(entityName, select);
    }

    /**
     * Finds the matching ids with an id-only DataSet query, which is closed even if iteration
     * fails. It then loads the de-duplicated ids as objects that carry just the selected
     * properties.
     */
    public DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObjectType type = getSubEntityType(entityName, selectProperties);
        DataSet ds = null;
        IDSet idSet = new IDSet();
        try {
            ds = ORM.create().queryDataSet("BusinessDataServiceHelper.load", entityName, "id", filters);
            ds.forEach(row -> idSet.add(row.get(0)));
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return BusinessDataReader.load(idSet.toArray(), type, true);
    }
}
