package kd.bos.form.control;

/**
 * How an entry shows its rows: as a grid or as tiles. The value is what the client sends and receives.
 */
public enum EntryViewType {
	/**
	 * The client sees these lowercase strings, never the constant names.
	 */
	GridView("gridview"),
	TiledView("tiledview");

	private final String value;

	EntryViewType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
