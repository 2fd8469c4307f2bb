package kd.bos.permission.api;

import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * The core permission server: data permission by organization.
 */
public interface ICorePermissionService {

	/**
	 * The filter keeping the entity's records to the organizations the user may see them in; null
	 * when the entity's data is not controlled by organization.
	 */
	QFilter getDataPermWithOrg(long userId, String appId, String entityNumber, Map<String, Object> params);
}
