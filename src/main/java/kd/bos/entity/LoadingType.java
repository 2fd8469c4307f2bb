package kd.bos.entity;

/**
 * The kinds of loading indicator the client shows, by the type name it knows them by.
 */
public enum LoadingType {
	/**
	 * These strings are what the client knows; renaming a constant leaves them unchanged.
	 */
	Default("default"), Progress("progress");

	private final String type;

	LoadingType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
