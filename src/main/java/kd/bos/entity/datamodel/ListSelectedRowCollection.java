package kd.bos.entity.datamodel;

import java.util.ArrayList;

/**
 * The rows picked in a list, in the order picked. An empty collection with the clear flag means the user
 * cleared the value rather than closing without a choice.
 */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
	private static final long serialVersionUID = 1L;
	private boolean clearFlag;

	public boolean isClearFlag() {
		return clearFlag;
	}

	public void setClearFlag(boolean clearFlag) {
		this.clearFlag = clearFlag;
	}

	/** The primary keys of the rows, in order. */
	public Object[] getPrimaryKeyValues() {
		Object[] pks = new Object[size()];
		for (int i = 0; i < pks.length; i++) {
			pks[i] = get(i).getPrimaryKeyValue();
		}
		return pks;
	}
}
