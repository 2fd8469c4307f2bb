package kd.bos.mvc.bill;

import kd.bos.bill.IBillView;
import kd.bos.mvc.form.FormView;

/**
 * The view of a bill or base data form.
 */
public class BillView extends FormView implements IBillView {
}
