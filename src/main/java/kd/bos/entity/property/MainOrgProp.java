package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.TypeChange;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.ICorePermissionService;
import kd.bos.service.ServiceFactory;

/**
 * The main organization field of an entity, the one its data belongs to.
 */
public class MainOrgProp extends OrgProp {

	/** The key as the primary key type of the type's records. */
	public Object convertPKValueType(DynamicObjectType type, Object pk) {
		return TypeChange.getRealPk(type, pk);
	}

	/** The number field of the organizations. */
	public DynamicProperty getNumbProp() {
		BasedataEntityType type = (BasedataEntityType) getComplexType();
		return type.getProperty(type.getNumberProperty());
	}

	/**
	 * The limits on the organizations the field may take: those in which the current user may hold
	 * the data of the model's entity.
	 */
	public List<QFilter> buildCoreFilterByString(IDataModel model) {
		List<QFilter> filters = new ArrayList<>();
		MainEntityType type = model.getDataEntityType();
		long userId = Long.parseLong(RequestContext.get().getUserId());
		QFilter perm = ServiceFactory.getService(ICorePermissionService.class).getDataPermWithOrg(userId,
				type.getAppId(), type.getName(), new HashMap<>());
		if (perm != null) {
			filters.add(new QFilter(getComplexType().getPrimaryKey().getName(), perm.getCP(), perm.getValue()));
		}
		return filters;
	}
}
