// Stand-in support for the permission servers: the data file permission/permission.json.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.StubData;

/**
 * The permission data: "newItemId" (the permission item of the new operation), and lists of entries
 * each naming a "user", a "form" (entity) and optionally an "app": "items" (permission item ids the
 * user holds), "fieldRules" ("canNotRead" fields, for the "orgs" listed or all), "dataRules" (a
 * "filter" {field, cp, value} on the picks of a basedata "field", for the "items" and "orgs" listed
 * or all) and "orgPerms" (the "orgs" whose records of the form the user may see through its org
 * "field").
 */
class PermissionData {
	private static final String FILE = "permission/permission.json";

	static JsonNode root() {
		return StubData.read(FILE);
	}

	/**
	 * The entries of the list for the user and form; an entry naming an app matches only that app
	 * (or an unnamed one).
	 */
	static List<JsonNode> entries(String list, long userId, String appId, String form) {
		List<JsonNode> result = new ArrayList<>();
		for (JsonNode entry : root().path(list)) {
			String app = entry.path("app").asText("");
			if (entry.path("user").asLong() == userId && form != null && form.equals(entry.path("form").asText())
					&& (app.isEmpty() || appId == null || app.equals(appId))) {
				result.add(entry);
			}
		}
		return result;
	}

	static Set<String> texts(JsonNode array) {
		Set<String> set = new LinkedHashSet<>();
		for (JsonNode node : array) {
			set.add(node.asText());
		}
		return set;
	}

	static QFilter filter(JsonNode filter) {
		return new QFilter(filter.path("field").asText(), filter.path("cp").asText(), StubData.value(filter.path("value")));
	}
}
