package kd.bos.permission.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PermRes;
import kd.bos.permission.model.perm.req.field.FieldControlRules2RuleReq;

/**
 * The permission server: permission items users hold on forms, field rules and data rules.
 */
public interface PermissionService {

	/**
	 * Whether the user holds the "new" permission item on the entity in the app.
	 */
	boolean hasNewPermission(long userId, String appId, String entityNumber);

	/**
	 * The user's field rules on the entity, or null when none applies.
	 */
	FieldControlRules getFieldControlRules(long userId, String appId, String entityNumber);

	/**
	 * The field rule of each record of the request, keyed by the record's primary key as text.
	 */
	PermRes<Map<String, FieldControlRule>> fieldControlRules2RuleMap(FieldControlRules2RuleReq req);

	/**
	 * The data rule limiting the values the user may pick in a basedata field of an entity, for a
	 * permission item and the organizations in use; null when no rule applies.
	 */
	QFilter getDataRuleForBdProp(long userId, String appId, IDataEntityType dataEntityType, String fieldKey,
			String permissionItemId, List<Long> useOrgIds, Map<String, Object> params);

	/**
	 * The same as the rule of the entity given by its type, for the entity given by its number.
	 */
	QFilter getDataRuleForBdProp(long userId, String appId, String entityNumber, String fieldKey,
			String permissionItemId, List<Long> useOrgIds, Map<String, Object> params);

	/**
	 * The data rule of a basedata field of an entity for any permission item and organization; null
	 * when no rule applies.
	 */
	QFilter getDataRuleForBdProp(long userId, String appId, String entityNumber, String fieldKey);
}
