package kd.bos.form;

/**
 * A view shown on a mobile client; controls check for it to pick their mobile behaviour.
 */
public interface IMobileView extends IFormView {
}
