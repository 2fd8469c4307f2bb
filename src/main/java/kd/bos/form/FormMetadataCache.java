/*
 * Static entry point for reading form metadata: every lookup forwards to one shared
 * IFormMetadataProvide, which getFormMetadataProvide creates lazily and setFormMetadataProvide can
 * replace. getFormConfig, getRootControl, the decimal and date-time field lists and the two
 * operation lookups lowercase their ids first, while the other lookups pass ids through unchanged.
 * getFormAppId adds a fallback to gray-upgrade records when the form config is missing.
 * getEntityTypeTree builds a display tree from an entity type by recursing through addNodes. The
 * removeLocalCache overloads hand eviction to FormMetadataLocalCache.
 */
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.gray.MetaGrayInfo;
import kd.bos.entity.operate.IOperate;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.rule.AbstractRule;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.instance.AppGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metagray.MetaGrayService;
import kd.bos.sharemeta.ShareMetaUtil;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 统一表单元数据的存取类
 *
 *
 */
@SdkPublic
public class FormMetadataCache {

	/**
	 * Shared by all callers; it stays null until the first getFormMetadataProvide or
	 * setFormMetadataProvide call, and after that it is reused until replaced.
	 */
	private static IFormMetadataProvide provide;
	private static Log log = LogFactory.getLog(FormMetadataCache.class);


	/**
	 * 用于获取表单元数据对象
	 * 后端二次开发一般不使用
	 * @return
	 */
	@SdkInternal
	public static IFormMetadataProvide getFormMetadataProvide() {
		// The provider is chosen once. When shared metadata is enabled, the provider class is
		// instantiated by name through TypesContainer; otherwise the local FormMetadataProvide is
		// used, and later calls skip both branches.
		if (provide == null) {
			if (ShareMetaUtil.enableShareMeta()) {
				provide = TypesContainer.createInstance("kd.bos.form.FormMetadataShareProvider");
			} else {
				provide = new FormMetadataProvide();
			}
		}
		return provide;
	}

	/**
	 * 用于设置表单元数据对象，一般用于在线初始化，
	 * 后端二次开发一般不使用
	 *
	 * @param pro 用于覆盖默认的provide对象
	 */
	@SdkInternal
	public static void setFormMetadataProvide(IFormMetadataProvide pro) {
		// Overrides whatever provider was chosen before; passing null makes the next
		// getFormMetadataProvide call choose again.
		provide = pro;
	}


	/**
	 * Returns the app id from the form config. When loading the config throws KDException, it
	 * falls back only if the error is metaNotFound and the app group is in gray upgrade, taking
	 * the main app id from the form's gray record; in every other case the original exception
	 * propagates.
	 */
	public static String getFormAppId(String formId) {
		try {
			FormConfig formConfig = getFormConfig(formId);
			return formConfig.getAppId();
		}catch (KDException e){
			String appId = "";
			// 灰度升级中元数据未找到时，从t_meta_graymeta取主应用ID
			if (e.getErrorCode().getCode().equals(BosErrorCode.metaNotFound.getCode()) && AppGroup.isGrayUpgrade()){
				MetaGrayService mgs = new MetaGrayService();
				MetaGrayInfo mgi = mgs.getMetaGrayInfo(formId);
				if (mgi != null){
					appId = mgi.getMainAppId();
				}
				log.info("traceid:{} formid:{} - getFormConfig metaNotFound, getMetaGrayInfo(t_meta_graymeta).appId:{}",RequestContext.get().getTraceId(),formId,appId);
			}
			// Covers both a non-matching error, where appId is still "", and a gray record that is
			// missing or has a blank main app id, so the fallback never returns an empty id.
			if (StringUtils.isBlank(appId)) throw e;
			return appId;
		}
	}

	/**
	 * 读取表单配置信息
	 *
	 * @param formId 表单标识
	 * @return 返回FormConfig对象
	 */
	public static FormConfig getFormConfig(String formId) {
		// Null is rejected explicitly because the lowercasing below would otherwise fail with a
		// NullPointerException. Lowercasing means "BD_Customer" and "bd_customer" reach the
		// provider as the same id.
		if (formId == null) {
			throw new IllegalArgumentException(" getFormConfig(String formId), formId==null");
		}
		return getFormMetadataProvide().getFormConfig(formId.toLowerCase());
	}


	/**
	 * 获取表单的根节点数据模型对象，一般不使用
	 *
	 * @param formId
	 * @return
	 */
	public static FormRoot getRootControl(String formId) {
		return getFormMetadataProvide().getRootControl(formId.toLowerCase());
	}

	/**
	 * 获取表单定义的根实体的小数类型的字段列表
	 *
	 * @param formId
	 * @return
	 */
	@SdkInternal
	public static List<String> getHeadDecimalFields(String formId) {
		return getFormMetadataProvide().getHeadDecimalFields(formId.toLowerCase());
	}

	/**
	 * 获取表单定义的根实体的日期时间类型的字段列表
	 *
	 * @param formId
	 * @return
	 */
	@SdkInternal
	public static List<String> getHeadDateTimeFields(String formId) {
		return getFormMetadataProvide().getHeadDateTimeFields(formId.toLowerCase());
	}


	/**
	 * Unlike getFormConfig, the form id goes to the provider as given, not lowercased. The generic
	 * return lets the caller pick the Control subtype it assigns to.
	 */
	public static <T extends Control> T getControl(String formId, String key) {
		return getFormMetadataProvide().getControl(formId, key);
	}

	/**
	 * 获取表单的绑定关系对象
	 *
	 * @param formId 表单标识
	 * @return BinderMap 绑定关系对象
	 */
	@SdkInternal
	public static BinderMap getBinderMap(String formId) {
		return getFormMetadataProvide().getBinderMap(formId);
	}

	/**
	 * 获取所有实体规则
	 *
	 * @param formId
	 * @return
	 */
	@SdkInternal
	public static Map<String, List<AbstractRule>> getAllEntityRules(String formId) {
		return getFormMetadataProvide().getAllEntityRules(formId);
	}

	/**
	 * 获取所有KFlow规则
	 *
	 * @param formId
	 * @return
	 */
	public static Map<String, List<AbstractRule>> getAllKFlowRules(String formId) {
		return getFormMetadataProvide().getAllKFlowRules(formId);
	}

	/**
	 * 获取表单中的操作对象
	 *
	 * @param entityId     实体ID
	 * @param operationKey 操作key
	 * @return 返回操作对象
	 */
	public static IOperate getFormOperation(String entityId, String operationKey) {
		// Both the entity id and the operation key are lowercased, so a null in either fails with
		// a NullPointerException before the provider is reached.
		return getFormMetadataProvide().getFormOperation(entityId.toLowerCase(), operationKey.toLowerCase());
	}

	/**
	 * 获取表单API操作对象
	 *
	 * @param entityId 实体ID
	 * @param opNumber 操作key
	 * @return 操作方法信息对象
	 */
	@SdkInternal
	public static AbstractOperateWebApi getFormOperationApi(String entityId, String opNumber) {
		return getFormMetadataProvide().getFormOperationApi(entityId.toLowerCase(), opNumber.toLowerCase());
	}


	/**
	 * 获取表单脚本字符串
	 *
	 * @param formId
	 * @param key
	 * @return
	 */
	@SdkInternal
	public static String getFormPluginScripts(String formId, String key) {
		return FormMetadataCache.getFormMetadataProvide().getFormPluginScripts(formId, key);
	}


	/**
	 * 获取移动端筛选页面元数据
	 *
	 * @param formId 表单标识
	 *
	 * @return
	 */
	public static Map<String,Object> getMobFilterMeta(String formId) {
		return getFormMetadataProvide().getMobFilterMeta(formId);
	}

	/**
	 * 获取移动端列表页面元数据
	 *
	 * @param formId 表单标识
	 *
	 * @return
	 */
	public static Map<String, Object> getMobListMeta(String formId) {
		return getFormMetadataProvide().getMobListMeta(formId);
	}

	/**
	 * 获取表单列表元数据
	 *
	 * @param formId
	 * @return
	 */
	public static Map<String, Object> getListMeta(String formId) {
		return getFormMetadataProvide().getListMeta(formId);
	}

	/**
	 * 获取表单列表筛选栏列表元数据
	 *
	 * @param formId
	 * @return
	 */
	public static Map<String, Object> getFilterMeta(String formId) {
		return getFormMetadataProvide().getFilterMeta(formId);
	}


	/**
	 * 获取表单列表按钮栏元数据
	 *
	 * @param formId
	 * @return
	 */
	@SdkInternal
	public static Map<String, Object> getListToolBar(String formId) {
		return getFormMetadataProvide().getListToolBar(formId);
	}


	/**
	 * 获取轻体视图
	 *
	 * @param billFormId
	 * @return
	 */
	public static Object getListQingView(String billFormId) {
		return getFormMetadataProvide().getListQingView(billFormId);
	}


	/**
	 * 读取列表表单配置信息
	 *
	 * @param formId 表单标识
	 * @return 返回FormConfig对象
	 */
	public static FormConfig getListFormConfig(String formId) {
		return getFormMetadataProvide().getListFormConfig(formId);
	}

	/**
	 * 读取移动端列表表单配置信息
	 *
	 * @param formId 表单标识
	 * @return 返回FormConfig对象
	 */
	public static FormConfig getMobListFormConfig(String formId) {
		return getFormMetadataProvide().getMobListFormConfig(formId);
	}


	/**
	 * 基础资料类型的数据实体模型转成树形结构方法
	 *
	 * @param dt 基础类型数据实体模型
	 * @return
	 */
	public static TreeNode getEntityTypeTree(EntityType dt) {
		// The root takes the entity name as its id and the default display name as its text,
		// falling back to the name when no display name exists. Children start with no parent key,
		// so top-level ids are bare property names.
		TreeNode root = new TreeNode();
		root.setId(dt.getName());
		if (dt.getDisplayName() != null) {
			root.setText(dt.getDisplayName().getDefaultItem());
		} else {
			root.setText(dt.getName());
		}
		addNodes(dt, root, null);

		return root;
	}

	/**
	 * Adds one child per property of dt under root and returns root. Base-data properties recurse
	 * with a dotted path: parentKey "customer" and property "name" give "customer.name", for field
	 * nodes as well. Entry nodes take the bare property name.
	 */
	private static TreeNode addNodes(IDataEntityType dt, TreeNode root, String parentKey) {
		String id = null;
		for (IDataEntityProperty prop : dt.getProperties()) {
			TreeNode node = new TreeNode();
			if (StringUtils.isBlank(parentKey)) {
				id = prop.getName();
			} else {
				id = parentKey + "." + prop.getName();
			}
			if (prop instanceof BasedataProp) {
				node.setId(id);
				node.setText(((BasedataProp) prop).getDisplayName().getDefaultItem());
				addNodes(((BasedataProp) prop).getComplexType(), node, id);
			} else if (prop instanceof FieldProp) {
				node.setId(id);
				node.setText(((FieldProp) prop).getDisplayName().getDefaultItem());
			} else if (prop instanceof EntryProp) {
				node.setId(prop.getName());
				node.setText(((EntryProp) prop).getDisplayName().getDefaultItem());
				addNodes(((EntryProp) prop).getItemType(), node, null);
			}
			// A child is added for every property, including one of none of the three kinds above,
			// which is added with no id or text.
			root.addChild(node);
		}
		return root;
	}

	/**
	 * 清除本地元数据缓存
	 *
	 * @param number
	 */
	@SdkInternal
	public static void removeLocalCache(String number) {
		FormMetadataLocalCache.remove(number);
	}

	/**
	 * Clears the entries keyed under the given app group. The one-argument overload passes an
	 * empty group, which matches entries written while the current app group was blank or
	 * "defaultGroup".
	 */
	@SdkInternal
	public static void removeLocalCache(String appGroup, String number) {
		FormMetadataLocalCache.remove(appGroup, number);
	}

}
