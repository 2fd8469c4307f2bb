package kd.bos.service;

import kd.bos.orm.query.QFilter;

/**
 * The assistant data server: which assistant data records a business org may use.
 */
public interface IAssistantDataService {
	/**
	 * The filter of the records of the assistant data type the org may use.
	 */
	QFilter getAssistantDataFilter(long asstTypeId, Long orgId);
}
