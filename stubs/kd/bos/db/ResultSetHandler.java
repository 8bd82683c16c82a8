// Stand-in for the host platform: reads the rows of a raw query while they are open.
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {

	T handle(ResultSet rs) throws Exception;
}
