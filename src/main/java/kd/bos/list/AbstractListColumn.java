package kd.bos.list;

import kd.bos.form.control.Control;

/**
 * The base of the column controls of a list grid: the list field shown and whether the column is
 * fixed.
 */
public abstract class AbstractListColumn extends Control implements IListColumn {
	private String listFieldKey;
	/**
	 * A new column shows no list field and is not fixed until these are set.
	 */
	private boolean fixed;

	@Override
	public String getListFieldKey() {
		return listFieldKey;
	}

	public void setListFieldKey(String listFieldKey) {
		this.listFieldKey = listFieldKey;
	}

	public boolean isFixed() {
		return fixed;
	}

	@Override
	public void setFixed(boolean fixed) {
		this.fixed = fixed;
	}
}
