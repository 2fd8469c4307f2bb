package kd.bos.form.operate.webapi;

import java.util.List;

/**
 * What a basedata lookup of a Web-API import found for a search value: the one primary key, or the keys found
 * (none or several) with the error that tells of it.
 */
public class BizBasedataPk {
	private final Object pk;
	private final String error;

	/**
	 * A single match: error stays null, so a null getError means pk is the one key.
	 */
	public BizBasedataPk(Object pk) {
		this.pk = pk;
		this.error = null;
	}

	/**
	 * pk holds the list itself, so getPk then returns a List, empty when nothing matched.
	 */
	public BizBasedataPk(List<Object> pks, String error) {
		this.pk = pks;
		this.error = error;
	}

	public Object getPk() {
		return pk;
	}

	public String getError() {
		return error;
	}
}
