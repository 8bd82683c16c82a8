// Stand-in for the host platform: a row selected in a list (with its entry and sub-entry row on a list of an entry).
package kd.bos.entity.datamodel;

public class ListSelectedRow {

	private final Object primaryKeyValue;
	private Object entryPrimaryKeyValue;
	private Object subEntryPrimaryKeyValue;

	public ListSelectedRow(Object primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}

	public ListSelectedRow(Object primaryKeyValue, Object entryPrimaryKeyValue, Object subEntryPrimaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
		this.entryPrimaryKeyValue = entryPrimaryKeyValue;
		this.subEntryPrimaryKeyValue = subEntryPrimaryKeyValue;
	}

	public Object getPrimaryKeyValue() {
		return primaryKeyValue;
	}

	public Object getEntryPrimaryKeyValue() {
		return entryPrimaryKeyValue;
	}

	public Object getSubEntryPrimaryKeyValue() {
		return subEntryPrimaryKeyValue;
	}
}
