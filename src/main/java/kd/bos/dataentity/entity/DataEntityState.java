package kd.bos.dataentity.entity;

import java.util.BitSet;

/**
 * The state of a data entity: whether it was read from the store, whether its entries are read
 * in batches, and which properties (by ordinal) were set since the last time its changes were kept.
 */
public class DataEntityState {
	/**
	 * False until set, so a new entity counts as not read from the store.
	 */
	private boolean fromDatabase;
	private boolean splitPage;
	/**
	 * One set for the entity's whole life. Callers change and clear it in place.
	 */
	private final BitSet lastDirty = new BitSet();

	public boolean getFromDatabase() {
		return fromDatabase;
	}

	public void setFromDatabase(boolean fromDatabase) {
		this.fromDatabase = fromDatabase;
	}

	/**
	 * Whether the entity's entry rows are read in batches rather than all at once.
	 */
	public boolean isSplitPage() {
		return splitPage;
	}

	public void setSplitPage(boolean splitPage) {
		this.splitPage = splitPage;
	}

	/**
	 * The ordinals of the properties set since the changes were last kept; whoever keeps them
	 * clears it.
	 */
	public BitSet getLastDirty() {
		return lastDirty;
	}
}
