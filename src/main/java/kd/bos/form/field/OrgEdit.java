package kd.bos.form.field;

/**
 * An organization field control: a basedata picker over organizations.
 */
public class OrgEdit extends BasedataEdit {
}
