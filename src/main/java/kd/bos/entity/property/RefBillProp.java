package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;

/**
 * A field that refers to a record of a bill; its value is the record, a data entity of the bill's
 * RefEntityType.
 */
public class RefBillProp extends DynamicComplexProperty implements IRefBillField {
	private String billEntityId;
	private String orgProp;
	private boolean showOnlyAudited;
	private String billStatus;
	private String layoutId;
	private boolean mustInput;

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
	 * The status field of the referenced bills whose audited value ("C") limits the bills picked, or null.
	 */
	public String getBillStatus() {
		return billStatus;
	}

	/**
	 * The layout of the list the bills are picked in, or null.
	 */
	public String getLayoutId() {
		return layoutId;
	}

	public boolean isMustInput() {
		return mustInput;
	}

	/**
	 * What the field shows for a bill: [bill number, the display fields' values joined with "," (the bill
	 * number when they give none), bill number]; three nulls for no bill.
	 */
	public Object getBindingRefBillValue(Object value, String displayProp) {
		// Three entries, against five for basedata. No bill gives three nulls.
		Object[] shown = new Object[3];
		if (!(value instanceof DynamicObject)) {
			return shown;
		}
		DynamicObject bill = (DynamicObject) value;
		// The complex type must be a BillEntityType for its bill number field to be found.
		shown[0] = bill.get(((BillEntityType) getComplexType()).getBillNo());
		String text = BasedataProp.joinDisplayFields(bill, displayProp);
		// With bill number "PO-001" and display fields giving nothing, entry 1 is "PO-001" too.
		// With "remark" holding "urgent", entry 1 is "urgent".
		shown[1] = text.isEmpty() ? shown[0] : text;
		shown[2] = shown[0];
		return shown;
	}

	/**
	 * The type of the referenced records, read from the bill's metadata on first use.
	 */
	@Override
	public DynamicObjectType getComplexType() {
		// The bill's type is looked up only once. With no bill entity id it stays null.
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
