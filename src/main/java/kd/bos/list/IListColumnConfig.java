package kd.bos.list;

/**
 * The configuration of a list column in a list's column settings.
 */
public interface IListColumnConfig {
	/** The key of the list field the column shows (may be blank). */
	String getListFieldKey();

	/** Fixes (freezes) the column at the grid's left side. */
	void setFixed(boolean fixed);
}
