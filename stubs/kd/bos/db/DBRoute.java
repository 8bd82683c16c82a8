// Stand-in for the host platform: the route (database) of SQL; every route reaches the one embedded database.
package kd.bos.db;

public class DBRoute {

	/** The route key is accepted and picks no other database. */
	public DBRoute(String routeKey) {
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}
}
