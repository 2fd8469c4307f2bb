/*
 * Formats flex field values, stored per row as a JSON map from flex field key to raw value, into
 * display data for lists and reports. For each row it finds which flex properties the related
 * basedata record uses through FlexService, builds those properties and turns each entry into a
 * key/value/alias map or a "displayName:value" alias string. Basedata-valued entries are resolved
 * to records through baseDataCache, a two-level cache keyed by flex field and then by id. That
 * cache is filled in bulk by preLoadFlexValueToCache or getBaseFlexEntityTypes, and single missing
 * ids are loaded on demand. Running a bulk preload before formatting lets most lookups hit the
 * cache instead of loading one record per value.
 */
package kd.bos.form.field.format;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.FlexColumnDesc;
import kd.bos.entity.nameversion.NameVersionService;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.flex.FlexService;
import kd.bos.form.flex.FlexValueFormatUtils;
import kd.bos.ksql.util.LRUCacheMap;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

import org.apache.commons.collections.MapUtils;

/**
 * flex property format.
 *
 */
@SuppressWarnings("unchecked")
public class FlexValueFormatter {
	
	/**
	 * Property name passed to getBasedataPropFlexEntityType in the batch paths; it is null for the
	 * no-arg constructor and for the formatter built inside getReportDisplayValue.
	 */
	String propKey;
	
	/**
	 * Supplies page rows, columns, page size and key fields. When null, getMainOrgByContext falls
	 * back to the report settings, and getReportFlexDisplayValue skips the batch preload.
	 */
	FieldFormatContext formatContext;

	/**
	 * 根据基础资料分的弹性域信息
	 */
	Map<String, BaseFlexEntityTypeCollection> baseKeyMapFlexProperties;


	/**
	 * 设置预加载基础资料的弹性域集合
	 */
	public void setBaseKeyMapFlexProperties(Map<String, BaseFlexEntityTypeCollection> baseKeyMapFlexProperties) {
		// Setting this beforehand makes getBaseFlexEntityTypes return it at once, so the page data
		// is never scanned.
		this.baseKeyMapFlexProperties = baseKeyMapFlexProperties;
	}
	/**
	 * These two lookups, by flex field key and by property id, are filled on the first report call
	 * while still empty and are reused by every later call on this instance.
	 */
	private Map<String, FlexProperty> flexKeyPropertyMap = new HashMap<>();
	private Map<Long, FlexProperty> flexIdPropertyMap = new HashMap<>();
	/**
	 * Outer key is the flex field key and inner key is a basedata id (or master id in personal
	 * mode) mapped to the loaded records; the outer LRUCacheMap is sized 20 and each inner one
	 * uses flexValueFormatterCacheSize.
	 */
	Map<String, Map<Object, List<DynamicObject>>> baseDataCache = new LRUCacheMap(20);

	private ORM orm;
	private static final String CACHE_SIZE = "flex.valueformat.cachesize";
	/**
	 * Defaults to 50000 when the system property is absent; a new value only affects inner cache
	 * maps created after the change.
	 */
	private static int flexValueFormatterCacheSize = Integer.parseInt(System.getProperty(CACHE_SIZE, "50000"));
	
	static {
		// Re-reads the system property whenever the configuration key changes; a non-numeric value
		// makes Integer.parseInt throw inside the listener.
		ConfigurationUtil.observeChange(CACHE_SIZE, new ConfigurationChangeListener() {

			@Override
			public void onChange(Object key, Object newValue) {
				flexValueFormatterCacheSize = Integer.parseInt(System.getProperty(CACHE_SIZE, "50000"));
			}

		});
	}
	
	protected void setOrm(ORM orm) {
		this.orm = orm;
	}
	
	/**
	 * Without an injected ORM a new one is created on every call and is not stored.
	 */
	protected ORM getOrm() {
		if (orm == null) {
			return ORM.create();
		} 
		return this.orm; 
	}
	
	/**
	 * Alias pattern "displayName:value", for example "Project:Alpha".
	 */
	private static final String FORMAT = "%s:%s";
	
	/**
	 * Name of the row field that holds the main org; getMainOrgByContext uses it when there is no
	 * format context or when exporting.
	 */
	private String reportOrgIdField;
	
	/**
	 * Fixed org id; getMainOrgId gives it priority over any row field.
	 */
	private Object reportCurrentOrgId;

	public String getReportOrgIdField() {
		return reportOrgIdField;
	}

	public void setReportOrgIdField(String reportOrgIdField) {
		this.reportOrgIdField = reportOrgIdField;
	}

	public Object getReportCurrentOrgId() {
		return reportCurrentOrgId;
	}

	public void setReportCurrentOrgId(Object reportCurrentOrgId) {
		this.reportCurrentOrgId = reportCurrentOrgId;
	}

	public FlexValueFormatter(FieldFormatContext formatContext, String propKey) {
		this.propKey = propKey; 
		this.formatContext = formatContext;
	}
	
	/**
	 * Leaves formatContext and propKey null, so the report path resolves basedata without the
	 * page-level preload.
	 */
	public FlexValueFormatter() {
		
	}
	
	/**
	 * 针对报表提供的服务端弹性域展示信息
	 */
	public Object getDisplayValueForReport(DynamicObject v, FlexProp flexProp, String basePropKey) {
		// Returns "" on every missing piece (no flex prop, no flex object, no base property, no
		// basedata value or no stored map); otherwise returns a list of alias strings.
		if (flexProp == null)
			return "";
		Object val = flexProp.getValue(v);
		if (val == null)
			return "";
		if (!(val instanceof DynamicObject))
			return "";
		DynamicProperty baseProperty = v.getDynamicObjectType().getProperty(basePropKey);

		if (baseProperty == null)
			return "";
		DynamicObject baseVal = v.getDynamicObject(basePropKey);
		if (baseVal == null)
			return "";

		Map<String, String> flexValMap = getFlexValueMap(flexProp, v);
		if(flexValMap == null) return "";
		// The maps are filled from the flex type id of the first call only; a later call with a
		// different flex type reuses them.
		if(flexKeyPropertyMap.isEmpty()) {
			List<FlexProperty> flexProperties = FlexEntityMetaUtils.getFlexProperties(flexProp.getFlexTypeId());
			for(FlexProperty fp: flexProperties) {
				flexKeyPropertyMap.put(fp.getFlexField(), fp);
				flexIdPropertyMap.put(fp.getId(), fp);
			}
		}
		List<FlexProperty> flexPropertyList = null;
		DynamicObject relateBaseData = v.getDynamicObject(basePropKey);
		// Empty when the related value is not basedata, so the list then starts empty.
		List<Long> flexPropertyIds = getBasedataUsedFlexProperties(relateBaseData);
		//按基础资料使用的弹性域属性构建属性列表
		flexPropertyList = new ArrayList<>(flexPropertyIds.size());
		// Every id the basedata uses must be known for this flex type; an unknown id throws a
		// KDException that names the id.
		for(Long id: flexPropertyIds) {
			FlexProperty flexProperty = flexIdPropertyMap.get(id);
			if(flexProperty == null) {
				throw new KDException(BosErrorCode.nullError, 
						String.format(ResManager.loadKDString("弹性域属性的弹性域字段%s不存在。", "FlexValueFormatter_0",
								"bos-form-metadata", new Object[0]), id));
			}
			flexPropertyList.add(flexProperty);
		}
		
		//弹性域类型为2时，补全值中存在但基础资料未使用的弹性域属性
		if(flexProp.getFlexTypeId() == 2) {
			//属性不存在时抛出异常
			for(String flexField: flexValMap.keySet()) {
				// For flex type 2, each key in the stored map must be a known flex field or a
				// KDException is thrown. Keys already among the used ids are skipped, and the rest
				// are appended after them. Example: used ids [10,11] and stored keys {f10,f12},
				// where f12 is id 12, gives the order [10,11,12].
				FlexProperty flexProperty = flexKeyPropertyMap.get(flexField);
				if(flexProperty == null) {
					throw new KDException(BosErrorCode.nullError, 
					String.format(ResManager.loadKDString("弹性域属性的弹性域字段%s不存在。", "FlexValueFormatter_0",
							"bos-form-metadata", new Object[0]), flexField));
				}
				if(flexPropertyIds.contains(flexProperty.getId())) continue;
				flexPropertyList.add(flexProperty);
			}
		}
		
		return getReportFlexDisplayValue(v, flexProp, flexValMap, flexPropertyList);
	}

	/**
	 * Builds one alias per property in list order and drops empty aliases, so the result can be
	 * shorter than flexPropertyList.
	 */
	private List<Object> getReportFlexDisplayValue(DynamicObject v, FlexProp flexProp, 
			Map<String, String> flexValMap, List<FlexProperty> flexPropertyList) {
		List<Object> arr = new ArrayList<Object>();
		// Runs the page-level preload only for its side effect of filling baseDataCache; the
		// returned map is not used here.
		if(formatContext != null) getBaseFlexEntityTypes();
		
		for (FlexProperty propertyObject : flexPropertyList) {
			DynamicProperty dp = FlexEntityMetaUtils.createProperty(flexProp.getName(),
					propertyObject);

			// 基础资料类型的属性按弹性域属性的显示样式设置显示属性
			String valueType = propertyObject.getValueType();
			// Value types "1" and "2" are cast to BasedataProp and take their display property
			// from the flex property's display style before formatting.
			if ("1".equals(valueType) || "2".equals(valueType)) {
				FlexProperty.DisplayStyle displayStyle = propertyObject.getDisplayStyle();
				((BasedataProp) dp).setDisplayProp(displayStyle.getDisplayProperty().toString());
			}
			
			if (dp instanceof BasedataProp || dp instanceof AssistantProp || dp instanceof TextProp) {
				// isFromReport is true, so a basedata record loaded on a cache miss is stored for
				// later rows.
				Object value = getFlexClientValueMap(v, dp, flexValMap,true).get("alias");
				if (!ObjectUtils.isEmpty(value)) {
					arr.add(value);
				}
			}
		}
		return arr;
	}

	/**
	 * Differs from the instance method: when the basedata value is null it delegates to
	 * FlexValueFormatUtils, and it orders properties by the built entity type instead of the id
	 * list.
	 */
	@Deprecated
	public static Object getReportDisplayValue(DynamicObject v, FlexProp flexProp, String basePropKey) {
		if (flexProp == null)
			return "";
		Object val = flexProp.getValue(v);
		if (val == null)
			return "";
		if (!(val instanceof DynamicObject))
			return "";
		DynamicProperty baseProperty = v.getDynamicObjectType().getProperty(basePropKey);

		if (baseProperty == null)
			return "";
		DynamicObject baseVal = v.getDynamicObject(basePropKey);
		if (baseVal == null)
			return FlexValueFormatUtils.getReportDisplayValue(v, flexProp);

		DynamicObject relateBaseData = v.getDynamicObject(basePropKey);
		List<Long> flexPropertyIds = getBasedataUsedFlexProperties(relateBaseData);

		MainEntityType met = FlexEntityMetaUtils.getBasedataPropFlexEntityType(v.getDataEntityType().getName(),
				flexProp.getName(), flexProp.getFlexTypeId(), flexPropertyIds);

		List<? extends IDataEntityProperty> orderProperties;
		if (met instanceof FlexEntityType)
			orderProperties = ((FlexEntityType) met).getOrderProperties();
		else
			orderProperties = met.getProperties();

		Map<String, String> flexValMap = getFlexValueMap(flexProp, v);
		List<Object> arr = new ArrayList<Object>();
		// A fresh formatter is created on each call with an empty cache and isFromReport false, so
		// every basedata value is loaded anew and nothing is cached between calls.
		FlexValueFormatter fv = new FlexValueFormatter(null,null);
		for (IDataEntityProperty flexObjectProp : orderProperties) {
			if (!(flexObjectProp instanceof BasedataProp) && !(flexObjectProp instanceof AssistantProp)
					&& !(flexObjectProp instanceof TextProp))
				continue;
			
			Object value = fv.getFlexClientValueMap(v, flexObjectProp, flexValMap,false).get("alias");
			if (!ObjectUtils.isEmpty(value)) {
				arr.add(value);
			}
		}
		return arr;
	}

	/**
	 * 列表用显示值
	 */
	@SuppressWarnings("rawtypes")
	public Object getListDisplayValue(DynamicObject v, FlexProp flexProp, String basePropKey) {
		if (flexProp == null)
			return "";
		Object val = flexProp.getValue(v);
		if (val == null)
			return "";
		if (!(val instanceof DynamicObject))
			return "";
		DynamicProperty baseProperty = v.getDynamicObjectType().getProperty(basePropKey);
		if (baseProperty == null)
			return "";
		DynamicObject baseVal = v.getDynamicObject(basePropKey);
		if (baseVal == null)
			return "";

		MainEntityType met = getBaseFlexEntityType(basePropKey, baseVal.getPkValue(),flexProp,v);
		List<? extends IDataEntityProperty> orderProperties;
		if (met instanceof FlexEntityType)
			orderProperties = ((FlexEntityType) met).getOrderProperties();
		else
			orderProperties = met.getProperties();
		Map<String, String> flexValMap = getFlexValueMap(flexProp, v);
		List<Object> arr = new ArrayList<Object>();
		for (IDataEntityProperty flexObjectProp : orderProperties) {
			if (!(flexObjectProp instanceof BasedataProp) && !(flexObjectProp instanceof AssistantProp)
					&& !(flexObjectProp instanceof TextProp))
				continue;
			arr.add(getFlexClientValueMap(v, flexObjectProp, flexValMap,false));
		}
		return arr;
	}

	/**
	 * Without batch load enabled, the entity type is built for this row alone. With batch load, it
	 * is taken from the page-level collection by basedata pk. On a miss, a basedata type with a
	 * blank flex property and masteridType 2 is retried with the master record's pk, because the
	 * batch map is keyed by master ids in that case. If that also misses, it is built for this row
	 * using propKey and an empty entity name, with MainEntityType.Empty in place of null.
	 */
	private MainEntityType getBaseFlexEntityType(String basePropKey, Object basePkId,FlexProp flexProp,DynamicObject v) {
		boolean isFlexListBatchLoad = FlexEntityMetaUtils.isFlexListBatchLoad();
		if(!isFlexListBatchLoad) {
			DynamicObject relateBaseData = v.getDynamicObject(basePropKey);
			List<Long> flexPropertyIds = getBasedataUsedFlexProperties(relateBaseData);
			return FlexEntityMetaUtils.getBasedataPropFlexEntityType(v.getDataEntityType().getName(), 
					flexProp.getName(), flexProp.getFlexTypeId(), flexPropertyIds);
		}
		Map<String, BaseFlexEntityTypeCollection> flexEntityTypeColls = getBaseFlexEntityTypes();
		// Relies on basePropKey having been registered from a FlexColumnDesc or preset collection.
		BaseFlexEntityType baseFlexEntityType = flexEntityTypeColls.get(basePropKey).getBaseFlexEntityTypeMap(basePkId);
		if(baseFlexEntityType == null) {
			BasedataEntityType relateBDType = (BasedataEntityType) flexEntityTypeColls.get(basePropKey).getBaseProp().getComplexType();
			DynamicObject relateBaseData = v.getDynamicObject(basePropKey);
			if(StringUtils.isBlank(relateBDType.getFlexProperty()) && relateBDType.getMasteridType() == 2) {
				BasedataProp masterProp = (BasedataProp) relateBDType.getProperty(relateBDType.getMasteridPropName());
				DynamicObject baseObj = (DynamicObject) masterProp.getValueFast(relateBaseData);
				if(baseObj != null) {
					baseFlexEntityType = flexEntityTypeColls.get(basePropKey).getBaseFlexEntityTypeMap(baseObj.getPkValue());
				}
			}
			if(baseFlexEntityType == null) {
				List<Long> baseFlexProperties = getBasedataUsedFlexProperties(relateBaseData);
				MainEntityType met = FlexEntityMetaUtils.getBasedataPropFlexEntityType("", propKey, flexProp.getFlexTypeId(),
						baseFlexProperties);
				if(met == null) met = MainEntityType.Empty;
				return met;
			}
		}
		return baseFlexEntityType.getFlexEntityType();
	}
	
	/**
	 * Returns the ids of the flex properties that one basedata record uses. When its type has a
	 * blank flex property and masteridType 2, the flex settings live on the master entity, so the
	 * master's entity id, flex property key and pk are used instead. Returns an empty list for
	 * null input, non-basedata types or a null master.
	 */
	private static List<Long> getBasedataUsedFlexProperties(DynamicObject relateBaseData) {
		if(relateBaseData == null || !(relateBaseData.getDataEntityType() instanceof BasedataEntityType)) 
			return new ArrayList<>();
		BasedataEntityType relateBDType = (BasedataEntityType) relateBaseData.getDataEntityType();
		String relateBDEntityNumber = relateBDType.getName();
		Object relateBDPKValue = relateBaseData.getPkValue();
		String relateBDFlexPropertyKey = relateBDType.getFlexProperty();
		if(StringUtils.isBlank(relateBDType.getFlexProperty()) && relateBDType.getMasteridType() == 2) {
			BasedataProp masterProp = (BasedataProp) relateBDType.getProperty(relateBDType.getMasteridPropName());
			relateBDFlexPropertyKey = ((BasedataEntityType) masterProp.getComplexType()).getFlexProperty();
			relateBDEntityNumber = masterProp.getBaseEntityId();
			DynamicObject masterObj = (DynamicObject) masterProp.getValue(relateBaseData);
			if(masterObj == null) return new ArrayList<>();
			relateBDPKValue = masterObj.getPkValue(); 
		}
		return FlexService.getBaseUseFlexProperties(relateBDEntityNumber, relateBDPKValue, 
				relateBDFlexPropertyKey);
	}
	
	/**
	 * Preloads basedata for the given flex properties over all rows, not only one page. It gathers
	 * the distinct stored values per flex field that are not yet cached, then loads each field's
	 * values in one batch. The collection map built here stays local and is not assigned to
	 * baseKeyMapFlexProperties.
	 */
	public void preLoadFlexValueToCache(List<FlexProp> flexProps, DynamicObjectCollection dataEntities) {		
		Map<String, BaseFlexEntityTypeCollection> flexEntityTypeColls = new HashMap<>();
		for (FlexProp flexProp : flexProps) {
			String basePropertyKey = flexProp.getBasePropertyKey();
			// Flex properties whose base property key is not on the row type are skipped.
			DynamicProperty baseProperty = dataEntities.getDynamicObjectType().getProperty(basePropertyKey);
			if (baseProperty == null)
				continue;
			// One collection per base property key; a later flex property with the same base key
			// replaces the earlier flexProp.
			BaseFlexEntityTypeCollection baseFlexEntityTypeColl = flexEntityTypeColls.get(basePropertyKey);
			if (baseFlexEntityTypeColl == null) {
				baseFlexEntityTypeColl = new BaseFlexEntityTypeCollection();
				flexEntityTypeColls.put(basePropertyKey, baseFlexEntityTypeColl);
			}
			baseFlexEntityTypeColl.setBaseProp((BasedataProp) baseProperty);
			baseFlexEntityTypeColl.setFlexProp(flexProp);

		}
		Map<String, Set<Object>> flexFieldValueMap = new HashMap<>();
		Map<String, Set<Object>> basePropPKIds = new HashMap<>();
		for (DynamicObject dataEntity : dataEntities) {

			for (BaseFlexEntityTypeCollection baseFlexEntityTypeColl : flexEntityTypeColls.values()) {
				BasedataEntityType relateBDType = (BasedataEntityType) baseFlexEntityTypeColl.getBaseProp()
						.getComplexType();
				String basePropName = relateBDType.getName(); 
				DynamicObject baseObj = (DynamicObject) baseFlexEntityTypeColl.getBaseProp().getValueFast(dataEntity);
				// Redirects to the master entity and master record when the basedata type carries
				// no flex property of its own and masteridType is 2.
				if(baseObj != null && StringUtils.isBlank(relateBDType.getFlexProperty()) && relateBDType.getMasteridType() == 2){
					BasedataProp masterProp = (BasedataProp) relateBDType.getProperty(relateBDType.getMasteridPropName());
					basePropName = masterProp.getBaseEntityId();
					baseObj = (DynamicObject) masterProp.getValueFast(baseObj);
				}
				Set<Object> basePKIds = basePropPKIds.get(basePropName);
				if (basePKIds == null) {
					basePKIds = new HashSet<>();
					basePropPKIds.put(basePropName, basePKIds);
				}

				if (baseObj != null) {
					Object pkId = baseObj.getPkValue();
					basePKIds.add(pkId);
					Object flexValue = baseFlexEntityTypeColl.getFlexProp().getValueFast(dataEntity);
					if (flexValue instanceof DynamicObject) {
						Map<String, String> flexMap = (Map<String, String>) SerializationUtils
								.fromJsonString(((DynamicObject) flexValue).get("value").toString(), Map.class);
						for (Map.Entry<String, String> entry : flexMap.entrySet()) {
							String flexField = entry.getKey();
							Object value = entry.getValue();
							// Values already cached for this field are skipped, so a second
							// preload only loads what is new.
							if (baseDataCache.get(flexField)!=null && baseDataCache.get(flexField).containsKey(value))
								continue;
							Set<Object> flexVals = flexFieldValueMap.get(flexField);
							if (flexVals == null) {
								flexVals = new HashSet<>();
								flexFieldValueMap.put(flexField, flexVals);
							}
							flexVals.add(value);
						}
					}
				}
			}
		}
		for (Map.Entry<String, Set<Object>> entry : flexFieldValueMap.entrySet()) {
			FlexProperty fp = FlexEntityMetaUtils.getFlexProperty(entry.getKey());
			// Only basedata-valued flex properties (types "1" and "2") need records; text and
			// other values are left out.
			if (!"1".equals(fp.getValueType()) && !"2".equals(fp.getValueType()))
				continue;
			BasedataProp bp = (BasedataProp) FlexEntityMetaUtils.createProperty(entry.getKey(), fp);
			DynamicObjectType baseDataType = bp.getComplexType();
			// Creates the inner LRU map with the current configured size on first use and merges
			// newly loaded records into it.
			Map<Object, List<DynamicObject>> map = baseDataCache.computeIfAbsent(entry.getKey(),
					k -> new LRUCacheMap(flexValueFormatterCacheSize));
			map.putAll(loadBasedata((BasedataEntityType) baseDataType, entry.getValue().toArray()));
		}
	}

    /**
     * Looks up one basedata record by flex field and id and returns the first cached record. On a
     * miss it loads that id directly through loadFromCache, which bypasses loadBasedata's
     * org-specific mode, and stores the result under the id. It returns null when nothing was
     * found; flexId is used only in the log message.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public DynamicObject getFlexData(String flexId, String flexField,  
    		Object pkValue,BasedataEntityType basedataEntityType ) {
    	Map<Object, List<DynamicObject>> flexMap = baseDataCache.get(flexField);
		if(!MapUtils.isEmpty(flexMap)){
			List<DynamicObject> data = flexMap.get(pkValue);
			if(!CollectionUtils.isEmpty(data))
				return  data.get(0);
		}	
		//预加载缓存没命中时重新加载
		Map<Object, DynamicObject> datas  = loadFromCache(new Object[] {pkValue}, basedataEntityType,true);
		Map<Object, List<DynamicObject>> data = new HashMap<>(datas.size());
		for (Map.Entry<Object, DynamicObject> entry : datas.entrySet()) {
			List<DynamicObject> list = new ArrayList<>(1);
			list.add(entry.getValue());
			data.put(entry.getKey(), list);
		}
		// Logs the cache miss only when flex logging is turned on.
		if(FlexEntityMetaUtils.isOutLog()) {
			FlexEntityMetaUtils.outLog("FlexValueFormatter", "getFlexData", 
					String.format("flex base %s:%s(%s) cache not find.",
					flexId, flexField, pkValue.toString()));
		}
		
		if(!baseDataCache.containsKey(flexField)){		
			baseDataCache.put(flexField, new LRUCacheMap(flexValueFormatterCacheSize));
		}
		baseDataCache.get(flexField).put(pkValue,data.get(pkValue));
		if(!CollectionUtils.isEmpty(data.get(pkValue)))
			return data.get(pkValue).get(0);	
		else 
			return  null;
    }

	/**
	 * Builds the page-level per-basedata flex entity types once and memoizes them in
	 * baseKeyMapFlexProperties. It registers each flex column by base key, scans the page rows to
	 * collect basedata pks and uncached flex values, and asks FlexService once per base entity for
	 * the properties each pk uses. It then builds a BaseFlexEntityType per pk and bulk-loads the
	 * basedata values into baseDataCache.
	 */
	private Map<String, BaseFlexEntityTypeCollection> getBaseFlexEntityTypes() {

		if(baseKeyMapFlexProperties != null){
			return baseKeyMapFlexProperties;
		}

		// 找到弹性域列
		int preLoadFlexEntityTypeSize = this.formatContext.getPerPageSize();
		DynamicObjectCollection dataEntities = this.formatContext.getPageData();

		Map<String, BaseFlexEntityTypeCollection> flexEntityTypeColls = new HashMap<>();
		// Only flex columns whose base key exists on the row type are handled; a later column with
		// the same base key replaces the earlier flexProp.
		for (AbstractColumnDesc desc : formatContext.getCols()) {
			if (!(desc instanceof FlexColumnDesc))
				continue;
			String basePropKey = ((FlexColumnDesc) desc).getBasePropKey();

			DynamicProperty baseProperty = dataEntities.getDynamicObjectType().getProperty(basePropKey);
			if (baseProperty == null)
				continue;

			BaseFlexEntityTypeCollection baseFlexEntityTypeColl = flexEntityTypeColls.get(basePropKey);
			if (baseFlexEntityTypeColl == null) {
				baseFlexEntityTypeColl = new BaseFlexEntityTypeCollection();
				flexEntityTypeColls.put(basePropKey, baseFlexEntityTypeColl);
			}
			baseFlexEntityTypeColl.setBaseProp((BasedataProp) baseProperty);
			baseFlexEntityTypeColl.setFlexProp((FlexProp) ((FlexColumnDesc) desc).getFieldProp());
		}

		Map<String, Set<Object>> flexFieldValueMap = new HashMap<>();

		Map<String, Set<Object>> basePropPKIds = new HashMap<>();

		// Only the first getPerPageSize rows are scanned; a shorter (last) page is scanned whole.
		for (int i = 0; i < Math.min(preLoadFlexEntityTypeSize, dataEntities.size()); i++) {
			DynamicObject dr = dataEntities.get(i);

			for (BaseFlexEntityTypeCollection baseFlexEntityTypeColl : flexEntityTypeColls.values()) {
				BasedataEntityType relateBDType = (BasedataEntityType) baseFlexEntityTypeColl.getBaseProp()
						.getComplexType();
				String basePropName = relateBDType.getName(); 
				DynamicObject baseObj = (DynamicObject) baseFlexEntityTypeColl.getBaseProp().getValueFast(dr);
				// Rows without a basedata value are skipped here, so their entity name gets no pk
				// set.
				if(baseObj == null) continue;
				if(StringUtils.isBlank(relateBDType.getFlexProperty()) && relateBDType.getMasteridType() == 2){
					BasedataProp masterProp = (BasedataProp) relateBDType.getProperty(relateBDType.getMasteridPropName());
					basePropName = masterProp.getBaseEntityId();
					baseObj = (DynamicObject) masterProp.getValueFast(baseObj);
				}
				Set<Object> basePKIds = basePropPKIds.get(basePropName);
				if (basePKIds == null) {
					basePKIds = new HashSet<>();
					basePropPKIds.put(basePropName, basePKIds);
				}

				if (baseObj != null) {
					Object pkId = baseObj.getPkValue();
					basePKIds.add(pkId);
					Object flexValue = baseFlexEntityTypeColl.getFlexProp().getValueFast(dr);
					if (flexValue instanceof DynamicObject) {
						Map<String, String> flexMap = (Map<String, String>) SerializationUtils
								.fromJsonString(((DynamicObject) flexValue).get("value").toString(), Map.class);
						for (Map.Entry<String, String> entry : flexMap.entrySet()) {
							String flexField = entry.getKey();
							Object value = entry.getValue();
							if (baseDataCache.get(flexField)!=null && baseDataCache.get(flexField).containsKey(value))
								continue;
							Set<Object> flexVals = flexFieldValueMap.get(flexField);
							if (flexVals == null) {
								flexVals = new HashSet<>();
								flexFieldValueMap.put(flexField, flexVals);
							}
							flexVals.add(value);
						}
					}
				}
			}
		}
		Map<String, Object> mulBaseFlexProperties = new HashMap<>(16);

		for (Map.Entry<String, Set<Object>> flexPropertiesEntry : basePropPKIds.entrySet()) {
			Map<Object, List<Long>> baseFlexProperties = FlexService.getFlexProperties(flexPropertiesEntry.getKey(),
					flexPropertiesEntry.getValue().toArray());
			mulBaseFlexProperties.put(flexPropertiesEntry.getKey(), baseFlexProperties);
		}
 
		for (BaseFlexEntityTypeCollection baseFlexEntityTypeColl : flexEntityTypeColls.values()) {
			BasedataEntityType relateBDType = (BasedataEntityType) baseFlexEntityTypeColl.getBaseProp()
					.getComplexType();
			String baseEntityName = relateBDType.getName();
			// The same master redirect as in the scan is applied so the collection finds the pk
			// map gathered under the master entity's name.
			if(StringUtils.isBlank(relateBDType.getFlexProperty()) && relateBDType.getMasteridType() == 2){
				BasedataProp masterProp = (BasedataProp) relateBDType.getProperty(relateBDType.getMasteridPropName());
				baseEntityName = masterProp.getBaseEntityId();
			}
			Map<Object, List<Long>> baseFlexProperties = (Map<Object, List<Long>>) mulBaseFlexProperties
					.get(baseEntityName);
			if (baseFlexProperties == null)
				continue;
			for (Map.Entry<Object, List<Long>> entry : baseFlexProperties.entrySet()) {
				Object basePkId = entry.getKey();
				int flexTypeId = baseFlexEntityTypeColl.getFlexProp().getFlexTypeId();
				// Built with an empty entity name and propKey; a null result becomes
				// MainEntityType.Empty so later lookups never return null for a registered pk.
				MainEntityType met = FlexEntityMetaUtils.getBasedataPropFlexEntityType("", propKey, flexTypeId, entry.getValue());
				if(met == null) met = MainEntityType.Empty;
				BaseFlexEntityType baseFlexEntityType = new BaseFlexEntityType();
				baseFlexEntityType.setFlexEntityType(met);
				baseFlexEntityType.setFlexProperties(entry.getValue());
				baseFlexEntityTypeColl.addBaseFlexEntityType(basePkId, baseFlexEntityType);
			}
		}


		// Assigned before the basedata load, so later calls return this map even if the inner
		// basedata caches are evicted afterwards.
		baseKeyMapFlexProperties = flexEntityTypeColls;

		for (Map.Entry<String, Set<Object>> entry : flexFieldValueMap.entrySet()) {
			FlexProperty fp = FlexEntityMetaUtils.getFlexProperty(entry.getKey());
			if (!"1".equals(fp.getValueType()) && !"2".equals(fp.getValueType()))
				continue;
			BasedataProp bp = (BasedataProp) FlexEntityMetaUtils.createProperty(entry.getKey(), fp);
			DynamicObjectType baseDataType = bp.getComplexType();
			Map<Object, List<DynamicObject>> map = baseDataCache.computeIfAbsent(entry.getKey(),
					k -> new LRUCacheMap(flexValueFormatterCacheSize));
			map.putAll(loadBasedata((BasedataEntityType) baseDataType, entry.getValue().toArray()));
		}
		return baseKeyMapFlexProperties;
	}

    /**
     * Returns a map from each requested id to its basedata records. In personal mode (system
     * property flex.personal.enable set and a main-org source present), masterIds are master ids,
     * and every record whose masterid is among them is loaded and grouped by its masterid value,
     * so one key can hold several org-specific records. getBaseDataValueByOrg later picks one of
     * them. Otherwise ids are loaded directly, with one record per key.
     */
    protected Map<Object, List<DynamicObject>> loadBasedata(BasedataEntityType type, Object[] masterIds) {
    	if (Boolean.getBoolean("flex.personal.enable") && !StringUtils.isEmpty(getMainOrgByContext())) {
    		if(StringUtils.isBlank(type.getMasteridPropName())) {
    			// Personal mode needs a masterid property on the type; without one a KDException
    			// naming the type is thrown.
    			throw new KDException(BosErrorCode.nullError, 
						String.format(ResManager.loadKDString("%s类型主数据内码属性(masterid)不存在。", "FlexValueFormatter_1",
								"bos-form-metadata", new Object[0]), type.getName()));
    		}
    		   QFilter[] filters = { new QFilter(type.getMasteridPropName(), "in", masterIds) };
				   List<Object> idList = new ArrayList<>(10);
				   DataSet ds = getOrm().queryDataSet("FLEX_BASEDATA_LOADER", type.getName(), "id", filters, null, -1,
						WithEntityEntryDistinctable.get());
    		   try {
    		     // Collects the id column of every matching row; the dataset is closed in finally
    		     // even if iteration fails.
    		     ds.forEach(row -> idList.add(row.get(0)));
    		   } 
    		   finally {
    		    if (ds != null)
    		        ds.close();
    		   }
    		   Map<Object, DynamicObject> datas = loadFromCache(idList.toArray(), type, true);
    		   Map<Object, List<DynamicObject>> map = new HashMap<>(datas.size());
    		   if (!datas.isEmpty()) {
    		     for (DynamicObject data : datas.values()) {
    		        map.computeIfAbsent(data.get(type.getMasteridPropName()), k -> new ArrayList<>(1)).add(data);
    		     }
    		   }
    		   return map;
    		} 
    	else {
    		    // Ids that loadFromCache does not return get no key, so callers see null for them.
    		    Map<Object, DynamicObject> datas = loadFromCache(masterIds, type, true);
    		    Map<Object, List<DynamicObject>> map = new HashMap<>(datas.size());
    		    for (Map.Entry<Object, DynamicObject> data : datas.entrySet()) {
    		        List<DynamicObject> list = new ArrayList<>(1);
    		        list.add(data.getValue());
    		        map.put(data.getKey(), list);
    		    }
    		    return map;
    	}
    }

    /**
     * 从缓存加载
     */
    protected Map<Object, DynamicObject> loadFromCache(Object[] pkArray, DynamicObjectType dt,
            boolean loadReferenceData) {
        // Every basedata load in this class goes through here, so an override changes the record
        // source for all of them.
        return BusinessDataReader.loadFromCache(pkArray, dt, loadReferenceData);
    }
	
	/**
	 * Bundles a row with its base property, flex property and flex entity type. getProperties
	 * returns ordered properties only for a FlexEntityType and an empty list otherwise. clientData
	 * starts empty.
	 */
	static class FlexValueDataRow{
		MainEntityType mainEntityType;
		DynamicObject dataEntity;
		BasedataProp baseProp;
		FlexProp flexProp;
		List<Object> clientData = new ArrayList<>();
		
		public List<IDataEntityProperty> getProperties(){
			List<IDataEntityProperty> orderProperties;
			if (mainEntityType instanceof FlexEntityType)
				orderProperties = ((FlexEntityType) mainEntityType).getOrderProperties();
			else
				orderProperties = new ArrayList<IDataEntityProperty>();
			return orderProperties;
		}
		
		public DynamicObject getDataEntity() {
			return dataEntity;
		}
		
		public void setDataEntity(DynamicObject dataEntity) {
			this.dataEntity = dataEntity;
		}

		public FlexValueDataRow(DynamicObject dataEntity, BasedataProp baseProp,FlexProp flexProp,MainEntityType met) {
			this.dataEntity = dataEntity;
			this.baseProp  = baseProp;
			this.flexProp = flexProp;
			this.mainEntityType = met;
		}
		
		public Object getBasedataId() {
			return baseProp.getValueFast(dataEntity);
		}
		
		public Map<String, String> getFlexValueMap() {
			return getFlexValueMap(flexProp, dataEntity);
		}
		
		public List<Object> getClientData() {
			return clientData;
		}

		/**
		 * Same parsing as the outer getFlexValueMap: returns the JSON "value" as a map, or null
		 * when the flex object or its value is null.
		 */
		private Map<String, String> getFlexValueMap(FlexProp flexProp, DynamicObject dataEntity) {
			DynamicObject flexObject = (DynamicObject) flexProp.getValue(dataEntity);
			IDataEntityProperty valueProperty = flexProp.getDynamicComplexPropertyType().getProperty("value");
			Object flexValue = null;
			if (flexObject != null)
				flexValue = valueProperty.getValue(flexObject);
			if (flexValue != null) {
				@SuppressWarnings("unchecked")
				Map<String, String> flexValMap = (Map<String, String>) SerializationUtils.fromJsonString(flexValue.toString(),
						Map.class);
				return flexValMap;
			}
			return null;
		}
	}
	
	static class FlexValueDataRowCollection{
		
	}
	
	static class FormatDynamicObjectData{
		
	}

    /**
     * <p>
     *  记录基础资料的关联弹性域以及弹性域数据
     * </p>
     *
     */
	static class BaseFlexEntityTypeCollection {
		/**
		 * The row's basedata property and the flex property bound to it; the last registration for
		 * a base key wins.
		 */
		BasedataProp baseProp;
		FlexProp flexProp;
		/**
		 * 基础资料ID 基础资料弹性域视图 多线程共享
		 */
		Map<Object, BaseFlexEntityType> baseFlexEntityTypeMap = new ConcurrentHashMap<>();

		public BasedataProp getBaseProp() {
			return baseProp;
		}

		public FlexProp getFlexProp() {
			return flexProp;
		}

		public void setBaseProp(BasedataProp baseProp) {
			this.baseProp = baseProp;
		}

		public void setFlexProp(FlexProp flexProp) {
			this.flexProp = flexProp;
		}

		public BaseFlexEntityTypeCollection() {

		}

		/**
		 * Returns null when the pk was not registered, which getBaseFlexEntityType treats as a cue
		 * to retry with the master pk.
		 */
		public BaseFlexEntityType getBaseFlexEntityTypeMap(Object basePkId) {
			return baseFlexEntityTypeMap.get(basePkId);
		}

		/**
		 * A repeated pk replaces the earlier entry.
		 */
		public void addBaseFlexEntityType(Object basePkId, BaseFlexEntityType baseFlexEntityType) {
			baseFlexEntityTypeMap.put(basePkId, baseFlexEntityType);
		}
	}

    /**
     * <p>
     *  一条记录具体的基础资料弹性域信息
     * </p>
     *
     */
	static class BaseFlexEntityType {
		/**
		 * Ids of the flex properties one basedata record uses, together with the entity type built
		 * from them.
		 */
		List<Long> flexProperties = new ArrayList<>();
		MainEntityType flexEntityType;

		public List<Long> getFlexProperties() {
			return flexProperties;
		}

		public void setFlexProperties(List<Long> flexProperties) {
			this.flexProperties = flexProperties;
		}

		public MainEntityType getFlexEntityType() {
			return flexEntityType;
		}

		public void setFlexEntityType(MainEntityType flexEntityType) {
			this.flexEntityType = flexEntityType;
		}
	}
	

	/**
	 * Reads the flex object's "value" field and parses it as JSON, so '{"f1":"100","f2":"abc"}'
	 * gives {f1=100, f2=abc}. Returns null when the flex object or its value is null, and callers
	 * treat that as nothing to show.
	 */
	private static Map<String, String> getFlexValueMap(FlexProp flexProp, DynamicObject dataEntity) {
		DynamicObject flexObject = (DynamicObject) flexProp.getValue(dataEntity);
		IDataEntityProperty valueProperty = flexProp.getDynamicComplexPropertyType().getProperty("value");
		Object flexValue = null;
		if (flexObject != null)
			flexValue = valueProperty.getValue(flexObject);
		if (flexValue != null) {
			@SuppressWarnings("unchecked")
			Map<String, String> flexValMap = (Map<String, String>) SerializationUtils.fromJsonString(flexValue.toString(),
					Map.class);
			return flexValMap;
		}
		return null;
	}


	/**
	 * Returns a row field name, a marker or null. With no context or when exporting: the report
	 * org field name if set; otherwise "exists" when a fixed org id is set, which only has to be
	 * non-empty to enable personal mode in loadBasedata; otherwise null. With a context, it
	 * returns the "mainOrgId" entry of its key fields.
	 */
	private String getMainOrgByContext() {
		if (this.formatContext == null||formatContext.isForExport()) {
			if (!StringUtils.isEmpty(getReportOrgIdField())) {
				return getReportOrgIdField();
			}
			if(getReportCurrentOrgId()!=null) {
				return "exists";
			}
			return null;
		}
		if(formatContext.getKeyFields() != null) {
			return (String) formatContext.getKeyFields().get("mainOrgId");
		}
		return null;
	}

	/**
	 * Starts from the first record. When a main org id is known and the type has a main org
	 * property, it switches to the first record whose main org pk equals that id; the match uses
	 * equals, so both ids must be of the same type. The chosen record is then passed to the
	 * name-version service for the current row.
	 */
	@SuppressWarnings("rawtypes")
	protected Object getBaseDataValueByOrg(List<DynamicObject> baseDataValueList,DynamicObject currentRow) {
		if(baseDataValueList == null || baseDataValueList.isEmpty()) {
			return null;
		}
		 DynamicObject returnData = baseDataValueList.get(0);
		//获取当前环境主组织
		Object mainOrgId = getMainOrgId(currentRow);
		if(mainOrgId!=null) {
			BasedataEntityType dataEntityType = (BasedataEntityType)baseDataValueList.get(0).getDataEntityType();
			MainOrgProp mainOrgProperty = dataEntityType.getMainOrgProperty();
			if(mainOrgProperty!=null) {
				for(DynamicObject baseDataValue :baseDataValueList) {
					Object value = mainOrgProperty.getValue(baseDataValue);
					if(value instanceof DynamicObject) {
						DynamicObject mainOrg = (DynamicObject)value; 
						if(mainOrgId.equals(mainOrg.getPkValue())) {
							returnData = baseDataValue;
							break;
						}
					}
				}
			}
		}
		return NameVersionService.getInstance().getNameVersionData(returnData,  currentRow);
	}

	/**
	 * A fixed report org id wins. Otherwise it reads the field named by getMainOrgByContext from
	 * the row, unwrapping a DynamicObject to its "id"; the result is null when no field name is
	 * available.
	 */
	private Object getMainOrgId(DynamicObject currentRow) {
		Object mainOrgId = null;
		if (getReportCurrentOrgId() != null) {
			mainOrgId = getReportCurrentOrgId();
		} else {
			String mainOrgIdField = getMainOrgByContext();
			if (!StringUtils.isEmpty(mainOrgIdField)) {
				mainOrgId = currentRow.get(mainOrgIdField);
				if (mainOrgId instanceof DynamicObject) {
					mainOrgId = ((DynamicObject) mainOrgId).get("id");
				}
			}
		}
		return mainOrgId;
	}

	/**
	 * Builds the map k (property name), v (raw or bound value) and alias ("displayName:value").
	 * Flex property names have the form "<flexName>__<flexField>", and the part after "__" is the
	 * key in the stored map, so "flex__f12" reads entry "f12". A null map or a missing entry gives
	 * empty v and alias.
	 */
	@SuppressWarnings("rawtypes")
	private Map<String, Object> getFlexClientValueMap(DynamicObject currentRow,IDataEntityProperty flexObjectProp, Map<String, String> valueMap,boolean isFromReport) {
		final String keyShort = "k";
		final String valueShort = "v";
		final String aliasShort = "alias";
		Map<String, Object> flexValueMap = new HashMap<String, Object>();
		if (valueMap == null) {
			flexValueMap.put(keyShort, flexObjectProp.getName());
			flexValueMap.put(valueShort, "");
			flexValueMap.put(aliasShort, "");
		} else {
			// A name without "__" has no second part, so keys[1] would throw.
			String[] keys = flexObjectProp.getName().split("__");
			Object value = valueMap.get(keys[1]);
			if (value != null) {
				if (flexObjectProp instanceof BasedataProp) {
					flexValueMap.put(keyShort, flexObjectProp.getName());
					Object baseValue = value;
					BasedataProp baseProp = (BasedataProp) flexObjectProp;
					DynamicObjectType flexDataType = baseProp.getComplexType();
					int dbType = flexDataType.getPrimaryKey().getDbType();
					// Stored values are strings; a BIGINT primary key is parsed to Long so the
					// cache lookup and the load use the same key type as the loaded records.
					if (dbType == Types.BIGINT) {
						baseValue = Long.parseLong(String.valueOf(baseValue));
					}
					List<DynamicObject> baseDataObjectValueList = null;
					if(baseDataCache.get(keys[1])!=null){
						baseDataObjectValueList = baseDataCache.get(keys[1]).get(baseValue);
					}
					// On a cache miss the single value is loaded; only the report path stores it
					// back, and the list path reloads on every miss.
					if (baseDataObjectValueList == null) {
						 Map<Object,List<DynamicObject>> map = loadBasedata((BasedataEntityType)flexDataType,
								 new Object[] { baseValue });
				         baseDataObjectValueList = map.get(baseValue);
		        		 if(FlexEntityMetaUtils.isOutLog()) {
		        				FlexEntityMetaUtils.outLog("FlexValueFormatter", "", 
		        						String.format("flex base %s:%s(%s) cache not find.",
		        						flexObjectProp.getName(), keys[1], baseValue.toString()));
		        			}
						 if(isFromReport){
							 if(!baseDataCache.containsKey(keys[1])){		
								baseDataCache.put(keys[1], new LRUCacheMap(flexValueFormatterCacheSize));
							 }
							 baseDataCache.get(keys[1]).put(baseValue, baseDataObjectValueList);
						 }	
					}
					String displayProperty = baseProp.getDisplayProp();
					// The bound array is read by index below: 0 number, 1 name, 3 long number, 4
					// full name.
					Object[] arrValue = (Object[]) baseProp.getBindingBasedataValue(getBaseDataValueByOrg(baseDataObjectValueList,currentRow), displayProperty);
					boolean valIsNull = true;
					for(Object v:arrValue) {
						if(v!= null && StringUtils.isNotBlank(v.toString())) {
							valIsNull = false;
							break;
						}
					}
					// v is set to "" when every bound element is null or blank.
					if (valIsNull) {
						flexValueMap.put(valueShort, "");
					} else {
						flexValueMap.put(valueShort, arrValue);
					}
					String alias = "";
					// The alias stays empty when both number and name are blank, even if other
					// bound elements have values.
					if (arrValue[0] == null || !StringUtils.isNotBlank(arrValue[0].toString())) {
						if (arrValue[1] == null || !StringUtils.isNotBlank(arrValue[1].toString())) {
							flexValueMap.put(aliasShort, alias);
							return flexValueMap;
						}
					}
					String displayProp = ((BasedataProp) flexObjectProp).getDisplayProp();
					Object displayVal;
					if (displayProp.equals("number")) {
						displayVal = arrValue[0];
					} else if (displayProp.equals("name")) {
						displayVal = arrValue[1];
					} else if (displayProp.equalsIgnoreCase("longNumber")) {
						displayVal = arrValue[3];
					} else if (displayProp.equals("fullName")) {
						displayVal = arrValue[4];
					} else {
						// Any other display property shows "number,name", for example
						// "P001,Alpha".
						displayVal = String.format("%s,%s", arrValue[0], arrValue[1]);
					}
					alias = String.format(FORMAT, ((BasedataProp) flexObjectProp).getDisplayName(), displayVal);
					flexValueMap.put(aliasShort, alias);
				} else if (flexObjectProp instanceof TextProp) {
					flexValueMap.put(keyShort, flexObjectProp.getName());
					String alias = "";
					flexValueMap.put(valueShort, value);
					if (StringUtils.isNotBlank(value)) {
						alias = String.format(FORMAT, ((TextProp) flexObjectProp).getDisplayName(), value);
					}
					flexValueMap.put(aliasShort, alias);
				}
			} else {
				flexValueMap.put(keyShort, flexObjectProp.getName());
				flexValueMap.put(valueShort, "");
				flexValueMap.put(aliasShort, "");
			}
		}
		return flexValueMap;
	}
	
	/**
	 * Maps each basedata pk on the given rows to the flex entity type built from the properties
	 * that record uses, with one FlexService call for all rows. Duplicate pks collapse into one
	 * map key, and a null type becomes MainEntityType.Empty.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Map<Object, MainEntityType> getBaseFlexEntityTypes(BasedataProp baseProp,FlexProp flexProp,DynamicObjectCollection dataEntities) {
		int rowCount = dataEntities.size();
		Object[] basePKIds = new Object[rowCount];
		for (int i = 0; i < rowCount; i++) {
			DynamicObject dataEntity = dataEntities.get(i);
			basePKIds[i] = baseProp.getValueFast(dataEntity);
		}
		

		Map<Object, List<Long>> baseFlexProperties = FlexService.getFlexProperties(baseProp.getComplexType().getName(),
				basePKIds);
		Map<Object, MainEntityType> baseFlexEntityTypes = new HashMap<Object, MainEntityType>();
		for (Map.Entry<Object, List<Long>> entry : baseFlexProperties.entrySet()) {
			Object basePkId = entry.getKey();
			MainEntityType met = baseFlexEntityTypes.get(basePkId);
			if (met == null) {
				met = FlexEntityMetaUtils.getBasedataPropFlexEntityType("", propKey, flexProp.getFlexTypeId(),
						baseFlexProperties.get(basePkId));
				if(met == null) met = MainEntityType.Empty;
				baseFlexEntityTypes.put(basePkId, met);
			}
		}
		return baseFlexEntityTypes ;
	}
}
