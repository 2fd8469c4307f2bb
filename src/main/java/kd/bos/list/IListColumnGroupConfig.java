package kd.bos.list;

/**
 * The configuration of a group of list columns (a header over several columns).
 */
public interface IListColumnGroupConfig {
	/** Fixes (freezes) the group at the grid's left side. */
	void setFixed(boolean fixed);
}
