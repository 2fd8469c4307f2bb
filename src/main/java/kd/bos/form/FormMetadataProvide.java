/*
 * Loads a form's runtime metadata from MetadataService as JSON strings and turns them into form
 * configs, controls, rule maps, operations and list, toolbar and filter maps. Most getters read
 * FormMetadataLocalCache first, where null means "not cached". On a miss they call the service and
 * store the result, so later calls for the same form skip the service. Several getters store ""
 * when the service has nothing, so the absence is cached too, and a blank value then yields null,
 * an empty map or an empty list. getFormConfig also checks guest access and the metadata version.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.operate.IOperate;
import kd.bos.entity.rule.AbstractRule;
import kd.bos.entity.rule.EntityBR;
import kd.bos.entity.rule.kflow.EntityKF;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.session.SystemPropertyUtils;

class FormMetadataProvide implements IFormMetadataProvide {
	private static Log log = LogFactory.getLog(FormMetadataProvide.class);

	private static final String CONFIG = "Config";
	private static final String FILTER = "Filter";
	private static final String QINGVIEW2 = "qingview";
    private static final String TOOL_BAR = "ToolBar";
    private static final String LIST = "List";
	/**
	 * Obtained once per instance when it is constructed. Every cache miss, and every method here
	 * that bypasses the local cache, goes through this service.
	 */
	private MetadataService metadataService = ServiceFactory.getService(MetadataService.class);

	
	private static final String BOS_FORM_METADATA = "bos-form-metadata";

	/**
	 * Matched by exact, case-sensitive equality in isGuestWhiteList before the tenant-level list
	 * is consulted.
	 */
	private static String[] guestFormWhiteList = {"srm_portal", "bos_portal_setlayout", "bos_assistantdata_detail",
			"bd_admindivision", "bos_admindivisionf7", "bd_country", "bd_taxrate", "bd_invoicetype",
			"bos_templatetreelistf7", "bd_settlementtype", "bd_paycondition", "bd_taxcategory", "bd_bebank",
			"bd_resinlistf7", "bos_list", "bos_org", "bos_orgtreelistf7", "bd_currency", "bos_listf7", "bos_treelistf7",
			"bos_moblistf7", "bos_mobtreelistf7", "bos_customlistf7", "bos_moblisttabf7", "bos_dateselect",
			"bos_moblist", "bos_moblistmodalf7", "rebm_announcement", "resp_registered", "resp_org_alias",
			"bd_suppliergroup", "bd_datagrouptreelistf7", "resp_message", "resm_suppliernaturef7"}; // guest用户允许访问的元数据

	@Override
	public FormConfig getFormConfig(String formId){
		// Only null triggers a load. The loaded value is cached even when it is empty, so a form
		// without config keeps failing at the next check straight from the cache.
		String strConfig = FormMetadataLocalCache.getFormConfig(formId);

		if (strConfig == null) {
			strConfig = metadataService.loadFormConfig(formId);
			FormMetadataLocalCache.putFormConfig(formId, strConfig);
		}

		if (StringUtils.isEmpty(strConfig)) {
			throw new KDException(BosErrorCode.metaNotFound,
					new Object [] {String.format(ResManager.loadKDString("%s运行期元数据不存在", "FormMetadataProvide_0", BOS_FORM_METADATA,
							new Object [] {}), formId)});
		}
		try{
			FormConfig formConfig = toFormConfig(strConfig);
			// The access check runs only when the request's user id is "-1" and the form is on
			// neither guest list. The entity's permission control type must exist and allow
			// anonymous users; otherwise a KDBizException is thrown.
			if ("-1".equals(RequestContext.get().getUserId()) && !isGuestWhiteList( formId)) {
				PermissionControlType permControlType = EntityMetadataCache.getPermissionControlType(formConfig.getEntityTypeId());
				if (permControlType == null || !permControlType.isAnonymousUserControl()) {
					throw new KDBizException(BosErrorCode.oAuthSecurity, new Object [] {ResManager.loadKDString("guest用户没有访问权限，请先登录。", "FormMetadataProvide_1", "bos-form-metadata",new Object[]{})});
				}
			}
			
			// If the service reports a runtime version different from the one inside the parsed
			// config, the service-side cache is dropped and the config is reloaded and parsed
			// again. The freshly parsed object is what gets returned.
			String version = metadataService.getRuntimeMetadataVersion(formId);
			if (!version.equals(formConfig.getVersion())) {
				metadataService.removeCache(formId);
				strConfig = metadataService.loadFormConfig(formId);
				formConfig = toFormConfig(strConfig);
			}
			return formConfig;
		} catch (KDBizException e){
		    throw new KDBizException(e.getMessage());
		} catch (Exception e){
			String msg = String.format("error:%s,formid:%s,formconfig:%s", e.getMessage(), formId, strConfig);
			throw new KDException(BosErrorCode.metaNotFound, new Object [] {msg});
		}
	}

	/**
	 * Checks the built-in list, then the tenant property "security.meta.guestwhitelist" split on
	 * commas. Entries are not trimmed: a value of "a, b" yields "a" and " b", so form "b" does not
	 * match.
	 */
	private boolean isGuestWhiteList(String formId) {
		log.info("isGuestWhiteList0 : "+formId);
		for (String form : guestFormWhiteList) {
			if(form.equals(formId)) {
				return true;
			}
		}
		String tenantId = RequestContext.get().getTenantId();
		log.info("isGuestWhiteList1 : "+tenantId);
		String guestForms = SystemPropertyUtils.getProptyByTenant("security.meta.guestwhitelist", tenantId);
		log.info("isGuestWhiteList2 : "+guestForms);
		if (StringUtils.isNotBlank(guestForms)) {
			String[] guestFormArray = guestForms.split(",");
			for (String form : guestFormArray) {
				if(form.equals(formId)) {
					return true;
				}
			}
		}

		return false;
	}

	@SuppressWarnings("unchecked")
	public FormConfig toFormConfig(String strConfig) {
		FormConfig formConfig;
		try{
			formConfig = (FormConfig)ControlTypes.fromJsonStringToObj(strConfig);
		}catch (Exception e){
			formConfig = SerializationUtils.fromJsonString(strConfig, FormConfig.class);
		}
		return formConfig;
	}

	@Override
	public FormRoot getRootControl(String formId) {
		// A blank string from the service throws before anything is cached, so only non-blank
		// strings are ever stored here. A blank value found in the cache is therefore reported as
		// a damaged cache entry under a separate message key.
		String formMetaStr = FormMetadataLocalCache.getRootControl(formId);

		if (formMetaStr == null) {
			formMetaStr = metadataService.loadFormRuntimeMeta(formId, RuntimeMetaType.Form.getValue(), formId);
			if(StringUtils.isBlank(formMetaStr)){
				throw new KDException(BosErrorCode.metaNotFound,
						new Object [] {String.format(ResManager.loadKDString("%s运行期元数据不存在", "FormMetadataProvide_0", BOS_FORM_METADATA,
								new Object [] {}), formId)});
			}
			FormMetadataLocalCache.putRootControl(formId, formMetaStr);
		} else if(StringUtils.isBlank(formMetaStr)){
			throw new KDException(BosErrorCode.metaNotFound,
					new Object [] {String.format(ResManager.loadKDString("%s运行期元数据缓存被破坏", "FormMetadataProvide_2", BOS_FORM_METADATA,
							new Object [] {}), formId)});
		}
		return ControlTypes.fromJsonString(formMetaStr);
	}

	@Override
	public <T extends Control> T getControl(String formId, String key) {
		// Not cached locally: every call asks the service for the Control-type meta stored under
		// the given key.
		String formMetaStr = metadataService.loadFormRuntimeMeta(formId, RuntimeMetaType.Control.getValue(), key);
		return ControlTypes.fromJsonString(formMetaStr);
	}
	
	@Override
	public Map<String, List<AbstractRule>> getAllEntityRules(String formId) {
		// A null from the service is cached as "", so a form with no rules is not reloaded on
		// later calls.
		String formRulesStr = FormMetadataLocalCache.getAllEntityRules(formId);

		if (formRulesStr == null) {
			formRulesStr = metadataService.loadFormRuntimeMeta(formId, RuntimeMetaType.Rule.getValue(), "_formrules");
			if (formRulesStr == null) {
				formRulesStr = "";
			}
			FormMetadataLocalCache.putAllEntityRules(formId, formRulesStr);
		}

		// Groups rules by EntityBR key, merging entries that share a key in list order. Example:
		// (k1,[r1]), (k2,[r2]), (k1,[r3]) gives k1→[r1,r3] and k2→[r2].
		Map<String, List<AbstractRule>> mapRules = new HashMap<>();
		if (StringUtils.isNotBlank(formRulesStr)) {
			List<EntityBR> list = SerializationUtils.fromJsonStringToList(formRulesStr, EntityBR.class);
			for (EntityBR ebr : list) {
				List<AbstractRule> rules = mapRules.get(ebr.getKey());
				if (rules == null) {
					rules = new ArrayList<>(list.size());
					mapRules.put(ebr.getKey(), rules);
				}
				rules.addAll(ebr.getRules());
			}
		}

		return mapRules;
	}
	

	@Override
	public Map<String, List<AbstractRule>> getAllKFlowRules(String formId) {
		// Same caching and grouping as getAllEntityRules, but for KFlow rules, whose entries are
		// read through getKRules.
		String kFlowRulesStr = FormMetadataLocalCache.getAllKFlowRules(formId);
		if (kFlowRulesStr == null) {
			kFlowRulesStr = metadataService.loadFormRuntimeMeta(formId, RuntimeMetaType.KFlowRule.getValue(), "_kflowrule");
			if (kFlowRulesStr == null) {
				kFlowRulesStr = "";
			}
			FormMetadataLocalCache.putAllKFlowRules(formId, kFlowRulesStr);
		}


		Map<String, List<AbstractRule>> mapRules = new HashMap<>();
		if (StringUtils.isNotBlank(kFlowRulesStr)) {
			List<EntityKF> list = SerializationUtils.fromJsonStringToList(kFlowRulesStr, EntityKF.class);
			for (EntityKF entityKF : list) {
				List<AbstractRule> rules = mapRules.get(entityKF.getKey());
				if (rules == null) {
					rules = new ArrayList<>(list.size());
					mapRules.put(entityKF.getKey(), rules);
				}
				rules.addAll(entityKF.getKRules());
			}
		}

		return  mapRules;
	}
	
	@Override
	public String getFormPluginScripts(String formId, String key) {
		// Passed straight to the service with no local caching.
		return metadataService.loadFormPluginScriptMeta(formId, key);
	}
	
	@Override
	public FormOperate getFormOperation(String entityId, String operationKey){		
		// Without stored meta, a minimal operation map is built from the key lowercased. For
		// example, "Save" gives type "save", key "save" and a name map of {default locale →
		// "save"}.
		String operateStr = metadataService.loadEntityOperationMeta(entityId, operationKey);
		
		Map<String, Object> op;
		if (!StringUtils.isEmpty(operateStr)) {
			op = SerializationUtils.fromJsonString(operateStr, Map.class);
		} else {
			op = new HashMap<>(16);
			op.put("type", operationKey.toLowerCase());
			op.put("key", operationKey.toLowerCase());
			Map<String, Object> name = new HashMap<>(16);
			name.put(Locale.getDefault().toString(), operationKey.toLowerCase());
			op.put("name", name);
		}
		
		return (FormOperate) FormOperateTypes.createFormOperate(op);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public AbstractOperateWebApi getFormOperationApi(String entityId, String operationKey) {
		String operateStr = metadataService.loadEntityOperationMeta(entityId, operationKey);
		
		Map<String, Object> op;
		if (!StringUtils.isEmpty(operateStr)) {
			op = SerializationUtils.fromJsonString(operateStr, Map.class);
		} else {
			op = new HashMap<>(16);
			op.put("webapi", operationKey);
		}
		
		// When the stored meta has no "webapi" entry, DefaultOperate is used. When there is no
		// stored meta at all, the operation key itself is the class name handed to TypesContainer.
		// For example, key "save" leads to createInstance("save").
		String api = (String) op.get("webapi");
		if (api == null) {
			api = "kd.bos.entity.operate.webapi.DefaultOperate";
		}

        AbstractOperateWebApi operate = TypesContainer.createInstance(api);
        // The number is set to the key exactly as passed, without lowercasing.
        operate.setOperationNumber(operationKey);
		
		return operate;
	}

	@SuppressWarnings("unchecked")
	public List<IOperate> getFormAllOperation(String entityId) {
		List<IOperate> formOperateList = new ArrayList<>();
		List<String> operateStrList = metadataService.loadEntityAllOperationMeta(entityId);
		for (String operateStr : operateStrList) {
			Map<String, Object> op = SerializationUtils.fromJsonString(operateStr, Map.class);
			if (op.isEmpty()) {
				continue;
			}
			IOperate operate = FormOperateTypes.createFormOperate(op);
			formOperateList.add(operate);
		}
		return formOperateList;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map<String, Object> getListMeta(String formId) {
		Map<String, Object> runtimeMetaTypeMeta;
		// This cache holds parsed maps rather than strings. A blank service result becomes an
		// empty map that is cached as well, so a form without list meta does not reach the service
		// again.
		runtimeMetaTypeMeta = FormMetadataLocalCache.getRuntimeMetaTypeMeta(formId, RuntimeMetaType.List, LIST);
		if (runtimeMetaTypeMeta != null) {
			return runtimeMetaTypeMeta;
		}
		String metaStr = metadataService.loadFormRuntimeMeta(formId, RuntimeMetaType.List.getValue(), LIST);
		if (StringUtils.isBlank(metaStr)) {
			runtimeMetaTypeMeta = new HashMap<>(16);
		} else {
			runtimeMetaTypeMeta = SerializationUtils.fromJsonString(metaStr, Map.class);
		}
		FormMetadataLocalCache.cacheRuntimeMetaTypeMeta(formId, RuntimeMetaType.List, LIST, runtimeMetaTypeMeta);
		return runtimeMetaTypeMeta;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> getMobListMeta(String formId) {
		// Same pattern as getListMeta, but for the mobile list type under the same "List" subkey.
		Map<String, Object> runtimeMetaTypeMeta = FormMetadataLocalCache
				.getRuntimeMetaTypeMeta(formId, RuntimeMetaType.MobList, LIST);
		if (runtimeMetaTypeMeta != null)
			return runtimeMetaTypeMeta;
		String metaStr = metadataService.loadFormRuntimeMeta(formId, RuntimeMetaType.MobList.getValue(), LIST);
		if (StringUtils.isBlank(metaStr)) {
			runtimeMetaTypeMeta = new HashMap<>(0);
		} else {
			runtimeMetaTypeMeta = SerializationUtils.fromJsonString(metaStr, Map.class);
		}
		FormMetadataLocalCache.cacheRuntimeMetaTypeMeta(formId, RuntimeMetaType.MobList, LIST, runtimeMetaTypeMeta);
		return runtimeMetaTypeMeta;
	}
	

    @Override
    public Map<String, Object> getListToolBar(String formId) {
        @SuppressWarnings("unchecked")
        Map<String, Object> runtimeMetaTypeMeta = FormMetadataLocalCache.getRuntimeMetaTypeMeta(formId, RuntimeMetaType.List, TOOL_BAR);
		if (runtimeMetaTypeMeta != null) {
			return runtimeMetaTypeMeta;
		}
		String metaStr = metadataService.loadFormRuntimeMeta(formId, RuntimeMetaType.List.getValue(), TOOL_BAR);
		if (StringUtils.isBlank(metaStr)) {
			runtimeMetaTypeMeta = new HashMap<>(0);
		} else {
			runtimeMetaTypeMeta = SerializationUtils.fromJsonString(metaStr, Map.class);
		}
		FormMetadataLocalCache.cacheRuntimeMetaTypeMeta(formId, RuntimeMetaType.List, TOOL_BAR, runtimeMetaTypeMeta);
		return runtimeMetaTypeMeta;
    }

	@Override
	public Object getListQingView(String billFormId) {
		// Miss is tested with isBlank rather than null, and a blank service result is returned as
		// null without caching. A form with no qing view meta therefore reaches the service on
		// every call.
		String metaStr = FormMetadataLocalCache.getRuntimeMetaTypeMeta(billFormId, RuntimeMetaType.List,
				QINGVIEW2);
		if (StringUtils.isBlank(metaStr)) {
			metaStr = metadataService.loadFormRuntimeMeta(billFormId, RuntimeMetaType.List.getValue(),
					QINGVIEW2);
			if (StringUtils.isBlank(metaStr)) {
				return null;
			}
			FormMetadataLocalCache.cacheRuntimeMetaTypeMeta(billFormId, RuntimeMetaType.List, QINGVIEW2,
					metaStr);
		}
		return ControlTypes.fromJsonString(metaStr);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map<String, Object> getFilterMeta(String formId) {
		// Same pattern as getListMeta, but for the filter subkey of the List type.
		Map<String, Object> runtimeMetaTypeMeta = FormMetadataLocalCache.getRuntimeMetaTypeMeta(formId, RuntimeMetaType.List, FILTER);
		if (runtimeMetaTypeMeta != null) {
			return runtimeMetaTypeMeta;
		}
		String metaStr = metadataService.loadFormRuntimeMeta(formId, RuntimeMetaType.List.getValue(), FILTER);
		if (StringUtils.isBlank(metaStr)) {
			runtimeMetaTypeMeta = new HashMap<>(0);
		} else {
			runtimeMetaTypeMeta = SerializationUtils.fromJsonString(metaStr, Map.class);
		}
		FormMetadataLocalCache.cacheRuntimeMetaTypeMeta(formId, RuntimeMetaType.List, FILTER, runtimeMetaTypeMeta);
		return runtimeMetaTypeMeta;
	}
	
	@Override
	public FormConfig getListFormConfig(String formId) {
		// A null from the service is cached as "" and then reported as null. A non-blank value is
		// parsed through toFormConfig, with its registry-then-fallback order.
		String metaStr = FormMetadataLocalCache.getRuntimeMetaTypeMeta(formId, RuntimeMetaType.List, CONFIG);

		if (metaStr == null) {
			metaStr = metadataService.loadFormRuntimeMeta(formId, RuntimeMetaType.List.getValue(), CONFIG);
			if (metaStr == null) {
				metaStr = "";
			}
			FormMetadataLocalCache.cacheRuntimeMetaTypeMeta(formId, RuntimeMetaType.List, CONFIG, metaStr);
		}

		if (StringUtils.isBlank(metaStr)) {
			return null;
		}

		return toFormConfig(metaStr);
	}
	
	@Override
	public FormConfig getMobListFormConfig(String formId) {
		// Same caching as getListFormConfig, except that the string is deserialized straight into
		// FormConfig without trying the ControlTypes registry.
		String metaStr = FormMetadataLocalCache.getRuntimeMetaTypeMeta(formId, RuntimeMetaType.MobList, CONFIG);
		if (metaStr == null) {
			metaStr = metadataService.loadFormRuntimeMeta(formId, RuntimeMetaType.MobList.getValue(), CONFIG);
			if (metaStr == null) {
				metaStr = "";
			}
			FormMetadataLocalCache.cacheRuntimeMetaTypeMeta(formId, RuntimeMetaType.MobList, CONFIG, metaStr);
		}

		if (StringUtils.isBlank(metaStr)) {
			return null;
		}

		return SerializationUtils.fromJsonString(metaStr, FormConfig.class);
	}

	@Override
	public List<String> getHeadDecimalFields(String formId) {
		// Uses the two-argument cache variant keyed by form and type only. The service subkey is
		// the form id itself, and a blank result gives an empty list.
		String formMetaStr = FormMetadataLocalCache.getRuntimeMetaTypeMeta(formId, RuntimeMetaType.DecimalFields);
		if (formMetaStr == null) {
			formMetaStr = metadataService.loadFormRuntimeMeta(formId, RuntimeMetaType.DecimalFields.getValue(), formId);
			if (formMetaStr == null) {
				formMetaStr = "";
			}
			FormMetadataLocalCache.cacheRuntimeMetaTypeMeta(formId, RuntimeMetaType.DecimalFields, formMetaStr);
		}
		if (StringUtils.isBlank(formMetaStr)) {
			return new ArrayList<>(0);
		}
		return SerializationUtils.fromJsonStringToList(formMetaStr, String.class);
	}

	@Override
	public List<String> getHeadDateTimeFields(String formId) {
		String formMetaStr = FormMetadataLocalCache.getRuntimeMetaTypeMeta(formId,
				RuntimeMetaType.DateTimeFields);
		if (formMetaStr == null) {
			formMetaStr = metadataService.loadFormRuntimeMeta(formId, RuntimeMetaType.DateTimeFields.getValue(), formId);
			if (formMetaStr == null) {
				formMetaStr = "";
			}
			FormMetadataLocalCache.cacheRuntimeMetaTypeMeta(formId, RuntimeMetaType.DateTimeFields, formMetaStr);
		}
		if (StringUtils.isBlank(formMetaStr)) {
			return new ArrayList<>(0);
		}
		return SerializationUtils.fromJsonStringToList(formMetaStr, String.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map<String, Object> getMobFilterMeta(String formId) {
		// Same pattern as getFilterMeta, for the mobile list type.
		Map<String, Object> runtimeMetaTypeMeta = FormMetadataLocalCache.getRuntimeMetaTypeMeta(formId, RuntimeMetaType.MobList, FILTER);
		if (runtimeMetaTypeMeta != null) {
			return runtimeMetaTypeMeta;
		}
		String metaStr = metadataService.loadFormRuntimeMeta(formId, RuntimeMetaType.MobList.getValue(), FILTER);
		if (StringUtils.isBlank(metaStr)) {
			runtimeMetaTypeMeta = new HashMap<>(0);
		} else {
			runtimeMetaTypeMeta = SerializationUtils.fromJsonString(metaStr, Map.class);
		}
		FormMetadataLocalCache.cacheRuntimeMetaTypeMeta(formId, RuntimeMetaType.MobList, FILTER, runtimeMetaTypeMeta);
		return runtimeMetaTypeMeta;
	}


	@Override
	public BinderMap getBinderMap(String formId) {
		// Not cached locally. The binder map is read under the "_bindermap_" key of the Control
		// type, and null is returned when the service has nothing.
		String formMetaStr = metadataService.loadFormRuntimeMeta(formId, RuntimeMetaType.Control.getValue(),
				"_bindermap_");
		if (StringUtils.isBlank(formMetaStr)) {
			return null;
		}
		return ControlTypes.fromJsonString(formMetaStr);
	}
}
