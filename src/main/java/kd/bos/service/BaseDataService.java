package kd.bos.service;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Basedata control by org, read from the basedata's metadata: a basedata is controlled when its records carry a
 * control strategy ("ctrlstrategy"), and an org may then use the records of its main org field that are its own.
 */
public class BaseDataService implements IBaseDataService {
	private static final String CTRLSTRATEGY = "ctrlstrategy";

	@Override
	public QFilter getBaseDataFilter(String entityNumber, Long orgId) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
		return type.getProperties().containsKey(CTRLSTRATEGY) ? new QFilter(type.getMainOrg(), "=", orgId) : null;
	}

	@Override
	public boolean checkBaseDataCtrl(String entityNumber) {
		return EntityMetadataCache.getDataEntityType(entityNumber).getProperties().containsKey(CTRLSTRATEGY);
	}

	@Override
	public DynamicObjectCollection queryBaseData(String entityNumber, Long orgId, QFilter filter,
			String selectProperties) {
		return ORM.create().query(entityNumber, selectProperties,
				new QFilter[] { filter, getBaseDataFilter(entityNumber, orgId) });
	}
}
