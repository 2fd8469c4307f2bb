package kd.bos.base;

import kd.bos.bill.BillShowParameter;

/**
 * The show parameter of a base data form (shown like a bill): also the org that uses the data.
 */
public class BaseShowParameter extends BillShowParameter {
	private static final long serialVersionUID = 1L;

	/**
	 * 0 unless set.
	 */
	private long useOrgId;

	/** The id of the org the base data is used by (0 for none). */
	public long getUseOrgId() {
		return useOrgId;
	}

	public void setUseOrgId(long useOrgId) {
		this.useOrgId = useOrgId;
	}
}
