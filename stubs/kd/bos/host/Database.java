// Stand-in for the host platform: the embedded H2 database that raw SQL goes to, one in memory per session.
// Route keys are not used to pick a database: every route reaches this one.
package kd.bos.host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.db.ResultSetHandler;

public class Database {

	private static final AtomicInteger SESSIONS = new AtomicInteger();

	private Connection connection;

	/** The database of the running session. */
	public static Database current() {
		return FormRunner.current().database;
	}

	private Connection connection() throws SQLException {
		if (connection == null) {
			connection = DriverManager.getConnection("jdbc:h2:mem:session" + SESSIONS.incrementAndGet());
		}
		return connection;
	}

	/** Runs statements (several may be joined by ";"); the count of rows changed by the first. */
	public int execute(String sql) {
		try (PreparedStatement statement = connection().prepareStatement(sql)) {
			statement.execute();
			return Math.max(statement.getUpdateCount(), 0);
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** The rows of a query, read at once. */
	public DataSet query(String sql, Object... params) {
		try (PreparedStatement statement = connection().prepareStatement(sql)) {
			bind(statement, params);
			try (ResultSet result = statement.executeQuery()) {
				ResultSetMetaData meta = result.getMetaData();
				List<String> columns = new ArrayList<>();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					columns.add(meta.getColumnLabel(i).toLowerCase());
				}
				List<Object[]> rows = new ArrayList<>();
				while (result.next()) {
					Object[] row = new Object[columns.size()];
					for (int i = 0; i < row.length; i++) {
						row[i] = result.getObject(i + 1);
					}
					rows.add(row);
				}
				return new DataSet(columns, rows);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
		for (int i = 0; params != null && i < params.length; i++) {
			statement.setObject(i + 1, params[i]);
		}
	}

	/** Hands the rows of a query to the handler while they are open. */
	public <T> T query(String sql, Object[] params, ResultSetHandler<T> handler) {
		try (PreparedStatement statement = connection().prepareStatement(sql)) {
			bind(statement, params);
			try (ResultSet result = statement.executeQuery()) {
				return handler.handle(result);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
