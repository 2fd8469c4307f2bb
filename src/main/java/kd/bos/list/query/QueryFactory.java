package kd.bos.list.query;

import kd.bos.session.SystemPropertyUtils;

/**
 * Chooses how lists query their data.
 */
public class QueryFactory {
	/** Setting: "true" makes lists query with SQL instead of through the ORM. */
	public static final String SQL_QUERY_KEY = "list.query.sql";

	public static boolean isSqlQuery() {
		// A missing setting parses as false, so the ORM is the default.
		return Boolean.parseBoolean(SystemPropertyUtils.getProptyByTenant(SQL_QUERY_KEY));
	}
}
