package kd.bos.form;

/**
 * The animation the client plays when it opens a form; "none" sends nothing to the client.
 */
public enum AnimationType {
	/**
	 * This is the only constant, so every form opens without an animation.
	 */
	none
}
