// Stand-in for the host platform: the rows selected in a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

	private static final long serialVersionUID = 1L;

	/** The records' ids, once each, in selection order. */
	public Object[] getPrimaryKeyValues() {
		return stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().toArray();
	}

	/** The entry rows' ids (rows selected on a list of an entry). */
	public Object[] getEntryPrimaryKeyValues() {
		return stream().map(ListSelectedRow::getEntryPrimaryKeyValue).filter(pk -> pk != null).distinct().toArray();
	}

	/** The sub-entry rows' ids (rows selected on a list of a sub-entry). */
	public Object[] getSubEntryPrimaryKeyValues() {
		return stream().map(ListSelectedRow::getSubEntryPrimaryKeyValue).filter(pk -> pk != null).distinct().toArray();
	}
}
