package kd.bos.db;

/**
 * Names the database a statement runs on. Here all routes lead to the one database of {@link DB}.
 */
public class DBRoute {
	/**
	 * All three routes reach the same database; toString gives the route key.
	 */
	public static final DBRoute meta = new DBRoute("meta");
	public static final DBRoute base = new DBRoute("base");
	public static final DBRoute basedata = new DBRoute("basedata");

	private final String routeKey;

	private DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	@Override
	public String toString() {
		return routeKey;
	}
}
