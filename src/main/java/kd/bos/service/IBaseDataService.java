package kd.bos.service;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Basedata as business orgs use it: whether a basedata is controlled by org, and which of its records an org may
 * use.
 */
public interface IBaseDataService {
	/**
	 * The filter of the records of the basedata the org may use; null when the basedata is not controlled by org.
	 */
	QFilter getBaseDataFilter(String entityNumber, Long orgId);

	/**
	 * Whether the basedata is controlled by org; when false getBaseDataFilter gives null.
	 */
	boolean checkBaseDataCtrl(String entityNumber);

	/**
	 * The selected fields (comma-separated) of the records the org may use that satisfy the filter.
	 */
	DynamicObjectCollection queryBaseData(String entityNumber, Long orgId, QFilter filter, String selectProperties);
}
