package kd.bos.form;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.session.SystemPropertyUtils;

/**
 * What a filter grid tells the client when the platform runs with a single organization (setting
 * "bos.singleorg.id"): the entity's main organization field and that organization.
 */
public class CoreSingleOrgContextHelper {
	public static final String SINGLE_ORG_KEY = "bos.singleorg.id";

	/**
	 * Puts "singleOrgContext" (one entry: "fieldName" of the main organization field, "orgId") into
	 * the grid's field map, when a single organization is set and the entity has a main organization.
	 */
	public static void createFilterGridSingleOrgContext(Map<String, List<Map<String, Object>>> fieldMap,
			MainEntityType entityType) {
		// The setting is read per tenant on every call.
		String orgId = SystemPropertyUtils.getProptyByTenant(SINGLE_ORG_KEY);
		// With no single organization set, or no main organization field on the entity, fieldMap
		// is left untouched.
		if (StringUtils.isBlank(orgId) || StringUtils.isBlank(entityType.getMainOrg())) {
			return;
		}
		Map<String, Object> context = new HashMap<>();
		context.put("fieldName", entityType.getMainOrg());
		// The text is trimmed before parsing: " 100 " gives 100. Text that is not a number throws
		// NumberFormatException.
		context.put("orgId", Long.valueOf(orgId.trim()));
		// Replaces any earlier "singleOrgContext" entry, with a one-element list that cannot be
		// changed.
		fieldMap.put("singleOrgContext", Collections.singletonList(context));
	}
}
