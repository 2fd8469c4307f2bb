package kd.bos.orm.query;

/**
 * The query option that gives each row once, as a query of a header joined with its entries must: rows equal
 * in every selected field are merged (see ORM.queryDataSet).
 */
public final class WithEntityEntryDistinctable {
	/**
	 * A single shared instance; queries only test it for non-null, so it holds no state.
	 */
	private static final WithEntityEntryDistinctable INSTANCE = new WithEntityEntryDistinctable();

	private WithEntityEntryDistinctable() {
	}

	public static WithEntityEntryDistinctable get() {
		return INSTANCE;
	}
}
