// Stand-in for the host platform: SQL built from parts, with the values of its parameters. Parts are kept apart by a
// blank, so "select a from t" and "where b = 1" make one statement.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqlBuilder {

	private final StringBuilder sql = new StringBuilder();
	private final List<Object> params = new ArrayList<>();

	public SqlBuilder append(String part, Object... values) {
		if (sql.length() > 0) {
			sql.append(' ');
		}
		sql.append(part);
		params.addAll(Arrays.asList(values));
		return this;
	}

	public String getSql() {
		return sql.toString();
	}

	public Object[] getParams() {
		return params.toArray();
	}
}
