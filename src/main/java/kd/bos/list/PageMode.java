package kd.bos.list;

/**
 * How a list loads its rows: the client's default paging (1, never sent to the client) or the
 * paging of a lookup list (2).
 */
public enum PageMode {
	Default(1),
	LookUp(2);

	private final int pageMode;

	PageMode(int pageMode) {
		this.pageMode = pageMode;
	}

	public int getPageMode() {
		return pageMode;
	}

	/**
	 * The mode of the given value.
	 * @throws IllegalArgumentException when no mode has that value
	 */
	public static PageMode valueOf(int pageMode) {
		// A linear search is enough for two modes; the inherited valueOf(String) still looks modes
		// up by name.
		for (PageMode m : values()) {
			if (m.pageMode == pageMode) {
				return m;
			}
		}
		throw new IllegalArgumentException("unknown page mode " + pageMode);
	}
}
