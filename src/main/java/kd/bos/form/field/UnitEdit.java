package kd.bos.form.field;

/**
 * A measurement-unit basedata field control; the grid refreshes a row's quantity formats when its
 * unit changes.
 */
public class UnitEdit extends BasedataEdit {
}
