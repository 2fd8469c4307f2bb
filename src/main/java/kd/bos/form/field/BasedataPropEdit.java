package kd.bos.form.field;

/**
 * A field control that shows a property of the record a basedata field refers to; it takes its
 * caption from the form.
 */
public class BasedataPropEdit extends FieldEdit {
}
