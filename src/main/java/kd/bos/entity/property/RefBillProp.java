package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * A field that refers to a record of a bill; its value is the record, a data entity of the bill's
 * RefEntityType.
 */
public class RefBillProp extends DynamicComplexProperty implements IRefBillField {
	private String billEntityId;
	private String orgProp;
	private boolean showOnlyAudited;

	@Override
	public String getBillEntityId() {
		return billEntityId;
	}

	/**
	 * Whether the field's F7 list shows approved bills only.
	 */
	public boolean isShowOnlyAudited() {
		return showOnlyAudited;
	}

	@Override
	public String getOrgProp() {
		return orgProp;
	}

	/**
	 * The type of the referenced records, read from the bill's metadata on first use.
	 */
	@Override
	public DynamicObjectType getComplexType() {
		if (super.getComplexType() == null && billEntityId != null) {
			setComplexType(EntityMetadataCache.getRefEntityType(billEntityId));
		}
		return super.getComplexType();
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
