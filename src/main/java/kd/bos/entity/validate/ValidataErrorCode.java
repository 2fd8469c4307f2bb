package kd.bos.entity.validate;

/**
 * Error codes given by validators that the form layer treats specially.
 */
public enum ValidataErrorCode {
	/** An attachment upload did not finish in time. */
	AttTimeout("atttimeout");

	private final String code;

	ValidataErrorCode(String code) {
		// The constant's name differs in case from its code; compare by getCode, not name().
		this.code = code;
	}

	/**
	 * The code as carried by an error info.
	 */
	public String getCode() {
		return code;
	}
}
