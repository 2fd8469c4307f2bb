package kd.bos.form.field;

/**
 * An amount field control: its control field (getControlPropName) is the currency that gives
 * its precision and symbol.
 */
public class AmountEdit extends DecimalEdit {
}
