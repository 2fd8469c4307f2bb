package kd.bos.form.field.events;

/**
 * Raised after the main organization changed.
 */
public class AfterChangeMainOrgEventArgs {
}
