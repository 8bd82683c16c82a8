// Stand-in for the host platform: a row of a data set; its text is its values in brackets, as "[101, abc]".
package kd.bos.algo;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class Row {

	private final List<String> columns;
	private final Object[] values;

	public Row(List<String> columns, Object[] values) {
		this.columns = columns;
		this.values = values;
	}

	/** The value of the column (case does not matter). */
	public Object get(String column) {
		for (int i = 0; i < columns.size(); i++) {
			if (columns.get(i).equalsIgnoreCase(column)) {
				return values[i];
			}
		}
		throw new IllegalArgumentException("no column " + column);
	}

	public String getString(String column) {
		Object value = get(column);
		return value == null ? null : value.toString();
	}

	/** A number or numeric text as a Long; null stays null. */
	public Long getLong(String column) {
		Object value = get(column);
		return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
	}

	@Override
	public String toString() {
		return Arrays.stream(values).map(String::valueOf).collect(Collectors.joining(", ", "[", "]"));
	}
}
