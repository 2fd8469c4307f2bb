package kd.bos.list;

/**
 * A column of a list grid, bound to a list field.
 */
public interface IListColumn {
	/** The key of the list field the column shows (may be blank). */
	String getListFieldKey();

	/** Fixes (freezes) the column at the grid's left side. */
	void setFixed(boolean fixed);
}
