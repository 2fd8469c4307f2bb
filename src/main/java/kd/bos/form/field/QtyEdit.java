package kd.bos.form.field;

/**
 * A quantity field control: its control field (getControlPropName) is the measurement unit that
 * gives its precision.
 */
public class QtyEdit extends DecimalEdit {
}
