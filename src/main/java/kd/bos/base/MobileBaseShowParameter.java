package kd.bos.base;

/**
 * The show parameter of a base data form on a mobile client.
 */
public class MobileBaseShowParameter extends BaseShowParameter {
	private static final long serialVersionUID = 1L;

	@Override
	protected String getViewClass() {
		// The mobile bill view also serves base data on mobile.
		return "kd.bos.mvc.bill.MobileBillView";
	}
}
