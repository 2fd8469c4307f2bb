// Stand-in for the permission server: answers from the data file permission/permission.json (see PermissionData).
package kd.bos.permission.api;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PermRes;
import kd.bos.permission.model.perm.req.field.FieldControlRules2RuleReq;

/**
 * Permission items, field rules and data rules of users, as the data file lists them.
 */
public class LocalPermissionService implements PermissionService {

	@Override
	public boolean hasNewPermission(long userId, String appId, String entityNumber) {
		String newItem = PermissionData.root().path("newItemId").asText();
		for (JsonNode grant : PermissionData.entries("items", userId, appId, entityNumber)) {
			if (PermissionData.texts(grant.path("items")).contains(newItem)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public FieldControlRules getFieldControlRules(long userId, String appId, String entityNumber) {
		List<JsonNode> rules = PermissionData.entries("fieldRules", userId, appId, entityNumber);
		if (rules.isEmpty()) {
			return null;
		}
		FieldControlRules result = new FieldControlRules();
		for (JsonNode rule : rules) {
			Set<String> fields = PermissionData.texts(rule.path("canNotRead"));
			Set<String> orgs = PermissionData.texts(rule.path("orgs"));
			if (orgs.isEmpty()) {
				result.getCanNotReadFields().addAll(fields);
			}
			for (String org : orgs) {
				result.getCanNotReadFieldsByDim().computeIfAbsent(org, k -> new HashSet<>()).addAll(fields);
			}
		}
		return result;
	}

	/**
	 * Each record's rule: the fields hidden everywhere plus those hidden for the record's dimension
	 * value, read from the dimension field (the main org field when the entity names none).
	 */
	@Override
	public PermRes<Map<String, FieldControlRule>> fieldControlRules2RuleMap(FieldControlRules2RuleReq req) {
		String dimField = isBlank(req.getDimension()) || isBlank(req.getDataDimensionField()) ? req.getMainOrg()
				: req.getDataDimensionField();
		Map<String, FieldControlRule> map = new HashMap<>();
		for (DynamicObject row : req.getDataEntities()) {
			FieldControlRule rule = new FieldControlRule();
			rule.getCanNotReadFields().addAll(req.getFieldControlRules().getCanNotReadFields());
			Object dim = isBlank(dimField) ? null : row.get(dimField);
			if (dim instanceof DynamicObject) {
				dim = ((DynamicObject) dim).getPkValue();
			}
			Set<String> byDim = dim == null ? null
					: req.getFieldControlRules().getCanNotReadFieldsByDim().get(String.valueOf(dim));
			if (byDim != null) {
				rule.getCanNotReadFields().addAll(byDim);
			}
			map.put(String.valueOf(row.getPkValue()), rule);
		}
		return new PermRes<>(map);
	}

	/**
	 * The rules of the field whose items list is empty or holds the item, and whose orgs list is
	 * empty or shares an org with useOrgIds, joined with and; null when none. The params take no
	 * part here.
	 */
	@Override
	public QFilter getDataRuleForBdProp(long userId, String appId, IDataEntityType dataEntityType, String fieldKey,
			String permissionItemId, List<Long> useOrgIds, Map<String, Object> params) {
		QFilter result = null;
		for (JsonNode rule : PermissionData.entries("dataRules", userId, appId, dataEntityType.getName())) {
			Set<String> items = PermissionData.texts(rule.path("items"));
			Set<String> orgs = PermissionData.texts(rule.path("orgs"));
			boolean orgMatch = orgs.isEmpty();
			for (Long org : useOrgIds == null ? new HashSet<Long>() : useOrgIds) {
				orgMatch |= orgs.contains(String.valueOf(org));
			}
			if (fieldKey.equals(rule.path("field").asText()) && orgMatch
					&& (items.isEmpty() || items.contains(permissionItemId))) {
				result = and(result, PermissionData.filter(rule.path("filter")));
			}
		}
		return result;
	}

	@Override
	public QFilter getDataRuleForBdProp(long userId, String appId, String entityNumber, String fieldKey,
			String permissionItemId, List<Long> useOrgIds, Map<String, Object> params) {
		return getDataRuleForBdProp(userId, appId, EntityMetadataCache.getDataEntityType(entityNumber), fieldKey,
				permissionItemId, useOrgIds, params);
	}

	/**
	 * All rules of the field, whatever their items and orgs, joined with and; null when none.
	 */
	@Override
	public QFilter getDataRuleForBdProp(long userId, String appId, String entityNumber, String fieldKey) {
		QFilter result = null;
		for (JsonNode rule : PermissionData.entries("dataRules", userId, appId, entityNumber)) {
			if (fieldKey.equals(rule.path("field").asText())) {
				result = and(result, PermissionData.filter(rule.path("filter")));
			}
		}
		return result;
	}

	private static QFilter and(QFilter left, QFilter right) {
		return left == null ? right : left.and(right);
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}
}
