package kd.bos.entity.filter;

import java.util.Collection;
import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IBasedataField;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.ICorePermissionService;
import kd.bos.service.ServiceFactory;

/**
 * Filters of the records a user may pick in a filter: the organizations of a main organization field
 * and the approved records of an entity.
 */
public class PermissionFilterUtil {

	/**
	 * The organizations the current user may see the entity's records of, as a filter on the
	 * organization records of the main organization field; null when the entity's data is not
	 * controlled by organization.
	 */
	public static QFilter getMainOrgFilter(IBasedataField mainOrgProp, String entityNumber, String appId,
			Collection<Long> orgIds, String orgFuncId, int orgViewType, String permItemId) {
		// The user is the current one from the request context.
		QFilter perm = ServiceFactory.getService(ICorePermissionService.class).getDataPermWithOrg(
				RequestContext.get().getCurrUserId(), appId, entityNumber, Collections.emptyMap());
		// Only the permission filter's value is kept, as the ids of an "id in" filter. Its field
		// and operator are dropped.
		return perm == null ? null : new QFilter("id", "in", perm.getValue());
	}

	/**
	 * The approved records ("status" "C") of an entity that has a status field, else null.
	 */
	public static QFilter getApprovedFilter(MainEntityType entityType) {
		IDataEntityProperty status = entityType.getProperties().get("status");
		// Any property named status counts, whatever its type.
		return status == null ? null : new QFilter("status", "=", "C");
	}
}
