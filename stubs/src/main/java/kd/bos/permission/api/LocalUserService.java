// Stand-in for the user server: answers from the data file permission/users.json.
package kd.bos.permission.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.stub.StubData;

/**
 * The base types of users, as the "baseTypes" object of the data file lists them by user id.
 */
public class LocalUserService implements IUserService {

	@Override
	public Map<Long, Integer> getUserBaseTypeByIds(List<Long> userIds) {
		JsonNode baseTypes = StubData.read("permission/users.json").path("baseTypes");
		Map<Long, Integer> result = new HashMap<>();
		for (Long userId : userIds) {
			JsonNode baseType = baseTypes.get(String.valueOf(userId));
			if (baseType != null) {
				result.put(userId, baseType.asInt());
			}
		}
		return result;
	}
}
