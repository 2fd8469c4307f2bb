package kd.bos.form.field;

/**
 * A basedata field control holding several basedata records.
 */
public class MulBasedataEdit extends BasedataEdit {
}
