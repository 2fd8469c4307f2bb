package kd.bos.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Basedata control by org, read from the basedata's metadata: a basedata is controlled when its records carry a
 * control strategy ("ctrlstrategy"), and an org may then use the records of its main org field that are its own,
 * and those a superior org (from the org server) shares with its subordinates: any control strategy but private.
 */
public class BaseDataService implements IBaseDataService {
	private static final String CTRLSTRATEGY = "ctrlstrategy";
	private static final String PRIVATE = "3";

	@Override
	public QFilter getBaseDataFilter(String entityNumber, Long orgId) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
		// Without a ctrlstrategy field the basedata is not controlled: null, so no org limit is
		// added.
		if (!type.getProperties().containsKey(CTRLSTRATEGY)) {
			return null;
		}
		List<Long> superiors = ServiceFactory.getService(IOrgService.class).getAllSuperiorOrgs(null, orgId);
		// Built as its own filter so its and stays inside the or: own org, or (superior and not
		// private). Chained on one filter, the joins would apply left to right instead.
		QFilter shared = new QFilter(type.getMainOrg(), "in", superiors).and(CTRLSTRATEGY, "!=", PRIVATE);
		return new QFilter(type.getMainOrg(), "=", orgId).or(shared);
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
