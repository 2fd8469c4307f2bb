// Stand-in for the org server: the org structure is the "parent" field of the org records in data/bos_org.json.
package kd.bos.org.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.stub.StubData;

/**
 * The superior orgs of an org: its parent, the parent's parent and so on up to the top. The sample orgs form one
 * structure, which serves every org function.
 */
public class LocalOrgService implements IOrgService {

	@Override
	public List<Long> getAllSuperiorOrgs(String orgFuncId, long orgId) {
		Map<Long, Long> parents = new HashMap<>();
		for (JsonNode org : StubData.read("data/bos_org.json")) {
			if (org.hasNonNull("parent")) {
				parents.put(org.path("id").asLong(), org.path("parent").asLong());
			}
		}
		List<Long> superiors = new ArrayList<>();
		for (Long parent = parents.get(orgId); parent != null; parent = parents.get(parent)) {
			superiors.add(parent);
		}
		return superiors;
	}
}
