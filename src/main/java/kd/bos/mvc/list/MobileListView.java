package kd.bos.mvc.list;

import kd.bos.list.IMobileListView;
import kd.bos.mvc.form.MobileFormView;

/**
 * The view of a mobile list form.
 */
public class MobileListView extends MobileFormView implements IMobileListView {
}
