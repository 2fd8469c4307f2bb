/*
 * Declares how callers read a form's runtime metadata, each lookup keyed by an id: the form's
 * config, controls, rules, plugin scripts, operations, list and filter metadata, and binder map.
 * Every method stands alone, so no call order is needed.
 */
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.IOperate;
import kd.bos.entity.rule.AbstractRule;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;

/**
 * Reads the runtime metadata of forms.
 */
public interface IFormMetadataProvide {

	FormConfig getFormConfig(String formId);

	FormRoot getRootControl(String formId);

	<T extends Control> T getControl(String formId, String key);

	Map<String, List<AbstractRule>> getAllEntityRules(String formId);

	Map<String, List<AbstractRule>> getAllKFlowRules(String formId);

	String getFormPluginScripts(String formId, String key);

	/**
	 * Operations and their web APIs are found by entity id and operation key, not by form id.
	 */
	IOperate getFormOperation(String entityId, String operationKey);

	AbstractOperateWebApi getFormOperationApi(String entityId, String operationKey);

	Map<String, Object> getListMeta(String formId);

	Map<String, Object> getMobListMeta(String formId);

	Map<String, Object> getListToolBar(String formId);

	/**
	 * Unlike the other list lookups, this one takes the id of the bill form.
	 */
	Object getListQingView(String billFormId);

	Map<String, Object> getFilterMeta(String formId);

	FormConfig getListFormConfig(String formId);

	FormConfig getMobListFormConfig(String formId);

	List<String> getHeadDecimalFields(String formId);

	List<String> getHeadDateTimeFields(String formId);

	Map<String, Object> getMobFilterMeta(String formId);

	BinderMap getBinderMap(String formId);
}
