// Stand-in for the assistant data server: which records of data/bos_assistantdata_detail.json an org may use follows their creating org ("createorg") and control strategy ("ctrlstrategy").
package kd.bos.service;

import java.util.List;

import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;

/**
 * The assistant data records of a type that an org may use: those the org created, and those a superior org
 * created and shares with its subordinates (any control strategy but private, "3"). The superior orgs come from
 * the org server, whose sample structure serves every org function.
 */
public class LocalAssistantDataService implements IAssistantDataService {
	private static final String PRIVATE = "3";

	@Override
	public QFilter getAssistantDataFilter(long asstTypeId, Long orgId) {
		List<Long> superiors = ServiceFactory.getService(IOrgService.class).getAllSuperiorOrgs(null, orgId);
		QFilter shared = new QFilter("createorg", "in", superiors).and("ctrlstrategy", "!=", PRIVATE);
		return new QFilter("group", "=", asstTypeId).and(new QFilter("createorg", "=", orgId).or(shared));
	}
}
