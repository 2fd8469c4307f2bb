package kd.bos.form.field;

/**
 * An organization picker shown inside a flex field's panel; its key is "$$FLEXKEY__FIELDKEY" and
 * its value lives in the flex model.
 */
public class OrgFlexEdit extends OrgEdit {
}
