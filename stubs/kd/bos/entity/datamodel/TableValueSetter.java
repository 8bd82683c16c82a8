// Stand-in for the host platform: rows of values for an entry, in the order of the fields given.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {

	private final String[] fields;
	private final List<Object[]> rows = new ArrayList<>();

	public TableValueSetter(String... fields) {
		this.fields = fields;
	}

	public void addRow(Object... values) {
		rows.add(values);
	}

	/** The fields (for the host). */
	public String[] getFields() {
		return fields;
	}

	/** The rows added (for the host). */
	public List<Object[]> getRows() {
		return rows;
	}
}
