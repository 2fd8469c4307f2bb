package kd.bos.permission.api;

import java.util.List;
import java.util.Map;

/**
 * The user server: what it knows of users.
 */
public interface IUserService {

	/**
	 * The base type of each of the users it knows, by user id.
	 */
	Map<Long, Integer> getUserBaseTypeByIds(List<Long> userIds);
}
