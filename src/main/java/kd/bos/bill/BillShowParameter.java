package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/**
 * The show parameter of a bill form: the bill opened (its primary key, none for a new bill) and
 * the status it is shown in.
 */
public class BillShowParameter extends FormShowParameter {
	private static final long serialVersionUID = 1L;

	private Object pkId;
	private BillOperationStatus billStatus;
	private String cachePageId;
	/**
	 * Kept as text; BillLayoutScheme stores the numeric id through String.valueOf.
	 */
	private String billTypeId;
	private Long layoutSchemeId;
	private boolean disableLayoutScheme;

	/** The primary key of the bill shown, or null for a new bill. */
	public Object getPkId() {
		return pkId;
	}

	public void setPkId(Object pkId) {
		this.pkId = pkId;
	}

	/**
	 * The bill status set with setBillStatus; without one, the status that matches the form's
	 * status (ADDNEW, EDIT or VIEW).
	 */
	public BillOperationStatus getBillStatus() {
		if (billStatus != null) {
			return billStatus;
		}
		// Used only when no bill status was set. Any form status other than VIEW or EDIT gives
		// ADDNEW.
		switch (getStatus()) {
		case VIEW:
			return BillOperationStatus.VIEW;
		case EDIT:
			return BillOperationStatus.EDIT;
		default:
			return BillOperationStatus.ADDNEW;
		}
	}

	/**
	 * Sets the bill status and the form status it is shown in (see
	 * BillOperationStatus.toOperationStatus).
	 */
	public void setBillStatus(BillOperationStatus billStatus) {
		// The status must not be null, since toOperationStatus is called on it. Setting it also
		// replaces the form status.
		this.billStatus = billStatus;
		setStatus(billStatus.toOperationStatus());
	}

	public void setCachePageId(String cachePageId) {
		this.cachePageId = cachePageId;
	}

	/** The id of the bill type the bill is opened with, or null. */
	public String getBillTypeId() {
		return billTypeId;
	}

	public void setBillTypeId(String billTypeId) {
		this.billTypeId = billTypeId;
	}

	/** The id of the layout scheme the bill is shown in, or null. */
	public Long getLayoutSchemeId() {
		return layoutSchemeId;
	}

	public void setLayoutSchemeId(Long layoutSchemeId) {
		this.layoutSchemeId = layoutSchemeId;
	}

	/** Whether the bill keeps its form whatever layout its bill type or organization asks for. */
	public boolean isDisableLayoutScheme() {
		return disableLayoutScheme;
	}

	@Override
	protected String getViewClass() {
		return "kd.bos.mvc.bill.BillView";
	}
}
