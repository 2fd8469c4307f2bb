package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.orm.query.QFilter;

/**
 * The main organization field of an entity, the one its data belongs to.
 */
public class MainOrgProp extends OrgProp {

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
		// The permission filter is built for this field over the model's entity and its app.
		QFilter perm = PermissionFilterUtil.getMainOrgFilter(this, type.getName(), type.getAppId(), null, null, 0, null);
		// With no permission filter the list stays empty, and the organizations are not limited.
		if (perm != null) {
			filters.add(perm);
		}
		return filters;
	}
}
