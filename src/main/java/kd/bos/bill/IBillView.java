package kd.bos.bill;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

/**
 * The view of a bill (or base data) form, opened with a BillShowParameter.
 */
public interface IBillView extends IFormView {
	/**
	 * The view's show parameter must be a BillShowParameter, or the cast throws. setBillStatus
	 * sends the client the form status value, so AUDIT sends 1.
	 */
	default BillOperationStatus getBillStatus() {
		return ((BillShowParameter) getFormShowParameter()).getBillStatus();
	}

	/**
	 * Keeps the status the bill is shown in in its show parameter and tells the client.
	 */
	default void setBillStatus(BillOperationStatus status) {
		((BillShowParameter) getFormShowParameter()).setBillStatus(status);
		((IClientViewProxy) getService(IClientViewProxy.class)).addAction("setBillStatus",
				status.toOperationStatus().getValue());
	}
}
