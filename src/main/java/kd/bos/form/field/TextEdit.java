package kd.bos.form.field;

/**
 * A text field control.
 */
public class TextEdit extends FieldEdit {
}
