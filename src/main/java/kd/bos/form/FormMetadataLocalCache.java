/*
 * A local memory cache of form metadata, split into regions per account and form, and keyed by app
 * group, form id, metadata type and an optional subkey. Every read and write first gets the region
 * for the current account and form from getLocalCache, then builds its key through getCacheKey
 * with the current app group. remove evicts a form's entries for an explicit app group by
 * rebuilding a fixed set of keys: each metadata type without a subkey, plus five subkeys under the
 * List and MobList types.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.sharemeta.ShareMetaUtil;

class FormMetadataLocalCache {
	private static final String CONFIG = "Config";// 表单元数据
	private static final String FILTER = "Filter";// 移动端过滤列表
	private static final String QINGVIEW = "qingview";// 表单轻视图
	private static final String TOOL_BAR = "ToolBar";// 操作列表
	private static final String LIST = "List";// pc端表单列表
	
	/**
	 * These subkeys are evicted by remove under both List and MobList. An entry stored under any
	 * other subkey is not removed by remove.
	 */
	private static final String[] KEYS_TO_CLEAR = {CONFIG, FILTER, QINGVIEW, TOOL_BAR, LIST};


	/**
	 * Static-only holder; it is never instantiated.
	 */
	private FormMetadataLocalCache() {

	}

	/**
	 * The cache is looked up on every call rather than held in a field, so each account and form
	 * pair maps to its own region named by ShareMetaUtil. The timeout is 12*60*60 = 43200, and a
	 * region holds at most 10000 items.
	 */
	private static LocalMemoryCache getLocalCache(String acctId, String formId) {
		CacheConfigInfo info = new CacheConfigInfo();
		info.setTimeout(12 * 60 * 60);
		info.setMaxItemSize(10000);
		String region = ShareMetaUtil.getLocalCacheRegion(acctId, formId);
		return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(region, "FormMetadata", info);
	}


	public static void cacheRuntimeMetaTypeMeta(String formId, RuntimeMetaType runtimeMetaType, Object value) {
		getLocalCache(CacheKeyUtil.getAcctId(), formId).put(getCacheKey(runtimeMetaType, formId), value);
	}

	/**
	 * The cast is unchecked: the caller's target type must match what was stored under this type,
	 * or a ClassCastException surfaces where the result is assigned.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getRuntimeMetaTypeMeta(String formId, RuntimeMetaType runtimeMetaType) {
		return (T) getLocalCache(CacheKeyUtil.getAcctId(), formId).get(getCacheKey(runtimeMetaType, formId));
	}

	/**
	 * The subkey keeps this entry apart from the plain entry of the same type; for example, type
	 * List with subkey "Filter" gets its own key.
	 */
	public static void cacheRuntimeMetaTypeMeta(String formId, RuntimeMetaType runtimeMetaType, String key,
			Object value) {
		getLocalCache(CacheKeyUtil.getAcctId(), formId).put(getCacheKey(formId, runtimeMetaType, key), value);
	}

	@SuppressWarnings({"unchecked"})
	public static <T> T getRuntimeMetaTypeMeta(String formId, RuntimeMetaType runtimeMetaType, String key) {
		return (T) getLocalCache(CacheKeyUtil.getAcctId(), formId).get(getCacheKey(formId, runtimeMetaType, key));
	}

	/**
	 * The config is cached as a string, so turning it into a FormConfig is left to the caller.
	 */
	public static String getFormConfig(String formId) {
		LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId(), formId);
		return (String) localCache.get(getCacheKey(RuntimeMetaType.Config, formId));
	}

	public static void putFormConfig(String formId, String strConfig) {
		LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId(), formId);
		localCache.put(getCacheKey(RuntimeMetaType.Config, formId), strConfig);
	}

	public static void putRootControl(String formId, String formMetaStr) {
		LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId(), formId);
		localCache.put(getCacheKey(RuntimeMetaType.Form, formId), formMetaStr);
	}

	public static String getRootControl(String formId) {
		LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId(), formId);
		return (String) localCache.get(getCacheKey(RuntimeMetaType.Form, formId));
	}

	public static String getAllEntityRules(String formId) {

		LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId(), formId);
		return (String) localCache.get(getCacheKey(RuntimeMetaType.Rule, formId));
	}

	public static void putAllEntityRules(String formId, String formRulesStr) {
		LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId(), formId);
		localCache.put(getCacheKey(RuntimeMetaType.Rule, formId), formRulesStr);
	}

	public static String getAllKFlowRules(String formId) {

		LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId(), formId);
		return (String) localCache.get(getCacheKey(RuntimeMetaType.KFlowRule, formId));
	}

	public static void putAllKFlowRules(String formId, String kFlowRulesStr) {
		LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId(), formId);
		localCache.put(getCacheKey(RuntimeMetaType.KFlowRule, formId), kFlowRulesStr);
	}

	public static void remove(String number) {
		remove("", number);
	}

	/**
	 * Uses the given app group instead of the current one, so one call can clear another group's
	 * entries for this form within the current account's region.
	 */
	public static void remove(String appGroup, String number) {
		LocalMemoryCache localCache = getLocalCache(CacheKeyUtil.getAcctId(), number);

		List<String> keys = new ArrayList<>(10);
		for (RuntimeMetaType type : RuntimeMetaType.values()) {
			keys.add(getCacheKey(appGroup, number, type, null));
		}

		// 清除pc端列表页面的各项本地缓存
		for (String subKey : KEYS_TO_CLEAR) {
			keys.add(getCacheKey(appGroup, number, RuntimeMetaType.List, subKey));
		}
		
		for (String subKey : KEYS_TO_CLEAR) {
			keys.add(getCacheKey(appGroup, number, RuntimeMetaType.MobList, subKey));
		}

		keys.add(getCacheKey(appGroup, number, RuntimeMetaType.DecimalFields, null));
		keys.add(getCacheKey(appGroup, number, RuntimeMetaType.DateTimeFields, null));

		localCache.remove(keys.toArray(new String[0]));
	}

	private static String getCacheKey(RuntimeMetaType runtimeMetaType, String formId) {
		String appGroup = AppGroupUtils.getCurrentAppGroup();
		return getCacheKey(appGroup, formId, runtimeMetaType, null);
	}

	private static String getCacheKey(String formId, RuntimeMetaType runtimeMetaType, String key) {
		String appGroup = AppGroupUtils.getCurrentAppGroup();
		return getCacheKey(appGroup, formId, runtimeMetaType, key);
	}

	/**
	 * The app group prefix is left out when it is blank or "defaultGroup", and the subkey suffix
	 * is left out when blank. The whole key is lowercased, so ids that differ only in case share
	 * entries. Example: group "G1", form "Demo", a type whose value is "cfg" and subkey "Filter"
	 * give "g1.demo.cfg.filter"; with "defaultGroup" and no subkey, the key is "demo.cfg".
	 */
	private static String getCacheKey(String appGroup, String formId, RuntimeMetaType runtimeMetaType, String key) {
		String appGroupStr = "";
		if (StringUtils.isNotBlank(appGroup) && !"defaultGroup".equals(appGroup)) {
			appGroupStr = String.format("%s.", appGroup);
		}
		String keyStr = "";
		if (StringUtils.isNotBlank(key)) {
			keyStr = String.format(".%s", key);
		}
		return String.format("%s%s.%s%s", appGroupStr, formId, runtimeMetaType.getValue(), keyStr).toLowerCase();
	}
}
