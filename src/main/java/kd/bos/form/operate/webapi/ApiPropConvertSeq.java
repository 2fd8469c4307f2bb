package kd.bos.form.operate.webapi;

/**
 * The order the converters of a Web-API import run in, by the kind of field they convert.
 */
public enum ApiPropConvertSeq {
	/**
	 * Basedata fields take place 1; a converter with a lower value runs before one with a higher.
	 */
	BasedataProp(1);

	private final int value;

	ApiPropConvertSeq(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
