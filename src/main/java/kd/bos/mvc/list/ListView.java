package kd.bos.mvc.list;

import kd.bos.mvc.form.FormView;

/**
 * The view of a list form (a ListShowParameter's), built as any form view from the list form's
 * metadata.
 */
public class ListView extends FormView {
}
