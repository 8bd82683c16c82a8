// Stand-in for the host platform: the rows of a query, read once in order (by iterating or by hasNext/next).
package kd.bos.algo;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

	private final List<String> columns;
	private final List<Object[]> rows;
	private int next;

	/** Column names, and the rows' values in their order. */
	public DataSet(List<String> columns, List<Object[]> rows) {
		this.columns = columns;
		this.rows = rows;
	}

	@Override
	public Iterator<Row> iterator() {
		return this;
	}

	@Override
	public boolean hasNext() {
		return next < rows.size();
	}

	@Override
	public Row next() {
		return new Row(columns, rows.get(next++));
	}

	/** How many rows have a value in the field; counting each value once when distinct. */
	public int count(String field, boolean distinct) {
		Set<Object> values = new HashSet<>();
		int count = 0;
		for (Object[] row : rows) {
			Object value = new Row(columns, row).get(field);
			if (value != null && (!distinct || values.add(value))) {
				count++;
			}
		}
		return count;
	}

	@Override
	public void close() {
		next = rows.size();
	}
}
