package kd.bos.org.api;

import java.util.List;

/**
 * The org server.
 */
public interface IOrgService {
	/**
	 * The ids of all orgs above the org in the structure of the org function.
	 */
	List<Long> getAllSuperiorOrgs(String orgFuncId, long orgId);
}
