package kd.bos.form;

import kd.bos.form.control.Control;

/**
 * Base of the controls that can show a tip next to them (the field edits).
 */
public class TipsSupport extends Control {
}
