package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/**
 * A field that refers to several base data records: a collection of rows, each holding one record
 * in its base data field (the ref base prop, "fbasedataid" unless named otherwise).
 */
public class MulBasedataProp extends DynamicCollectionProperty implements IBasedataField {
	private String baseEntityId;
	private String orgProp;
	private String refBasePropName;

	@Override
	public String getBaseEntityId() {
		return baseEntityId;
	}

	@Override
	public String getOrgProp() {
		return orgProp;
	}

	/**
	 * The base data field of the rows.
	 */
	public IDataEntityProperty getRefBaseProp() {
		// The rows' field defaults to "fbasedataid" when no name is set; a name the item type
		// lacks gives whatever the property map returns for it.
		return getItemType().getProperties().get(refBasePropName == null ? "fbasedataid" : refBasePropName);
	}

	/**
	 * The name of the rows' field holding the record's primary key.
	 */
	public String getRefIdProp() {
		// The rows' base data field is expected to be a BasedataProp. Its ref id name follows the
		// "<name>_id" rule, e.g. "fbasedataid_id".
		return ((BasedataProp) getRefBaseProp()).getRefIdPropName();
	}

	@Override
	public String getDefaultCompareTypeId() {
		return COMPARE_EQUAL;
	}

	@Override
	public String getFilterControlType() {
		return "basedata";
	}
}
