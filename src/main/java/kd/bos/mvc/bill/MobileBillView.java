package kd.bos.mvc.bill;

import kd.bos.bill.IBillView;
import kd.bos.mvc.form.MobileFormView;

/**
 * The view of a mobile bill or base data form.
 */
public class MobileBillView extends MobileFormView implements IBillView {
}
