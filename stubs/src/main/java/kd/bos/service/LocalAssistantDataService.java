// Stand-in for the assistant data server: which records of data/bos_assistantdata_detail.json an org may use follows their creating org ("createorg") and control strategy ("ctrlstrategy").
package kd.bos.service;

import kd.bos.orm.query.QFilter;

/**
 * The assistant data records of a type that an org may use: those the org created, and those a superior org
 * created and shares with its subordinates (any control strategy but private), by the basedata use rule of
 * BaseDataService over the records' creating org.
 */
public class LocalAssistantDataService implements IAssistantDataService {

	@Override
	public QFilter getAssistantDataFilter(long asstTypeId, Long orgId) {
		return new QFilter("group", "=", asstTypeId)
				.and(new BaseDataService().getBaseDataFilter("bos_assistantdata_detail", orgId));
	}
}
