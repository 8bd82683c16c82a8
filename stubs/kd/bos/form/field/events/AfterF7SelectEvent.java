// Stand-in for the host platform: fired after records were chosen in a reference field's lookup (runner pick).
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final ListSelectedRowCollection listSelectedRowCollection;
	private final int currentRowIndex;

	public AfterF7SelectEvent(Object source, ListSelectedRowCollection listSelectedRowCollection, int currentRowIndex) {
		super(source);
		this.listSelectedRowCollection = listSelectedRowCollection;
		this.currentRowIndex = currentRowIndex;
	}

	/** The chosen records' ids. */
	public ListSelectedRowCollection getListSelectedRowCollection() {
		return listSelectedRowCollection;
	}

	/** The row of the field's entry the lookup was opened on, -1 for a header field. */
	public int getCurrentRowIndex() {
		return currentRowIndex;
	}
}
