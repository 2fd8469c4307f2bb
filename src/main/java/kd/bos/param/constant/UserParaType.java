package kd.bos.param.constant;

/**
 * Kinds of a user's own options on a form.
 */
public class UserParaType {
	/** Options of a grid (entry) of the form. */
	public static final String GRID = "grid";
}
