package kd.bos.db;

/**
 * The kind of database behind a route.
 */
public enum DBType {
	/**
	 * Unknown is returned for a URL that is neither PostgreSQL nor H2.
	 */
	PostgreSQL, H2, Unknown
}
