package kd.bos.entity.bill;

/**
 * What a bill's layout is chosen by: its main organization and its bill type (0 for none).
 */
public class BillLayoutParameter {
	private long orgId;
	/**
	 * Stays 0 until set, which means no bill type.
	 */
	private long billTypeId;

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public long getBillTypeId() {
		return billTypeId;
	}

	public void setBillTypeId(long billTypeId) {
		this.billTypeId = billTypeId;
	}
}
