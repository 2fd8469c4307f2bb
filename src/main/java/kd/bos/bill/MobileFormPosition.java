package kd.bos.bill;

/**
 * Where a mobile form shown as a dialog sits on the screen.
 */
public enum MobileFormPosition {
	/**
	 * The only position; a dialog with a set position sits at the bottom.
	 */
	Bottom
}
