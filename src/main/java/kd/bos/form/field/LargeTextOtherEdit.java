package kd.bos.form.field;

/**
 * The companion text control of a large-text field: a grid shows its stored tag value ("KEY_tag").
 */
public class LargeTextOtherEdit extends TextEdit {
}
