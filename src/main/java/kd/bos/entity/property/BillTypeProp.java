package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.data.BusinessDataReader;
import kd.bos.orm.query.QFilter;

/**
 * The bill type field of a bill: a basedata field over the bill types, each of which belongs to
 * one bill form ("billformid") and may be its default ("isdefault").
 */
public class BillTypeProp extends BasedataProp {

	/** The id of the default bill type of the bill form, or null when it has none. */
	public Long queryDefaultBillType(String billFormId) {
		// Both filters apply: the type must belong to the form and be its default.
		QFilter filter = new QFilter("billformid", "=", billFormId).and(new QFilter("isdefault", "=", true));
		for (DynamicObject billType : BusinessDataReader.loadFromCache(getBaseEntityId(), new QFilter[] { filter })
				.values()) {
			// The bill type's primary key is taken to be a Long.
			return (Long) billType.getPkValue();
		}
		return null;
	}
}
