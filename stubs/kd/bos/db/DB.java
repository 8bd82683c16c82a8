// Stand-in for the host platform: raw SQL on the embedded database (the route picks no other database).
package kd.bos.db;

import kd.bos.algo.DataSet;
import kd.bos.host.Database;

public class DB {

	private DB() {
	}

	/** Runs the statements (several may be joined by ";"); a failing one throws. */
	public static boolean execute(DBRoute route, String sql) {
		Database.current().execute(sql);
		return true;
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
		return Database.current().query(sql.getSql(), sql.getParams());
	}

	/** The handler's result over the rows of the query, the parameters bound in order. */
	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		return Database.current().query(sql, params, handler);
	}
}
