package kd.bos.bill;

import kd.bos.form.IFormView;

/**
 * The view of a bill (or base data) form, opened with a BillShowParameter.
 */
public interface IBillView extends IFormView {
}
