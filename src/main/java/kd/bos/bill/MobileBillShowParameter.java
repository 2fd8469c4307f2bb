package kd.bos.bill;

/**
 * The show parameter of a bill form on a mobile client.
 */
public class MobileBillShowParameter extends BillShowParameter {
	private static final long serialVersionUID = 1L;

	@Override
	protected String getViewClass() {
		return "kd.bos.mvc.bill.MobileBillView";
	}
}
