// Stand-in for the core permission server: answers from the data file permission/permission.json (see PermissionData).
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.orm.query.QFilter;

/**
 * Data permission by organization, from the "orgPerms" entries of the data file.
 */
public class LocalCorePermissionService implements ICorePermissionService {

	/**
	 * Null when no entry names the entity (its data is not controlled by organization); else the
	 * entity's org field in the orgs of the user's entries (none: no record).
	 */
	@Override
	public QFilter getDataPermWithOrg(long userId, String appId, String entityNumber, Map<String, Object> params) {
		String field = null;
		for (JsonNode entry : PermissionData.root().path("orgPerms")) {
			if (entityNumber.equals(entry.path("form").asText())) {
				field = entry.path("field").asText();
			}
		}
		if (field == null) {
			return null;
		}
		List<Long> orgs = new ArrayList<>();
		for (JsonNode entry : PermissionData.entries("orgPerms", userId, appId, entityNumber)) {
			for (JsonNode org : entry.path("orgs")) {
				orgs.add(org.asLong());
			}
		}
		return new QFilter(field, "in", orgs);
	}
}
