package kd.bos.form;

/**
 * What an entry grid's summary row adds up: the rows of the current page or all rows.
 */
public enum TotalType {
	Page(0),
	All(1);

	private final int value;

	TotalType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * The type named by its name (any case) or by its value as text; null when neither matches.
	 */
	public static TotalType createTotalType(String type) {
		for (TotalType t : values()) {
			// "all", "ALL" and "1" all give All; a null type matches nothing and gives null.
			if (t.name().equalsIgnoreCase(type) || String.valueOf(t.value).equals(type)) {
				return t;
			}
		}
		return null;
	}
}
