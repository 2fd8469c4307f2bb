package kd.bos.form.container;

/**
 * The root control of a form.
 */
public class FormRoot extends Container {
}
