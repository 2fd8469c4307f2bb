package kd.bos.form;

import kd.bos.form.control.Control;

/**
 * The bindings of a form's controls, kept in its runtime metadata as the control "_bindermap_".
 */
public class BinderMap extends Control {
}
