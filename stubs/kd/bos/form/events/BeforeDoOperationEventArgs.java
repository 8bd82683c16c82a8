// Stand-in for the host platform: fired before an operation runs; a cancel stops it.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.host.CancelEvent;

public class BeforeDoOperationEventArgs extends CancelEvent {

	private static final long serialVersionUID = 1L;

	public BeforeDoOperationEventArgs(Object source) {
		super(source);
	}

	private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

	/** The rows selected in a list when the operation runs there. */
	public ListSelectedRowCollection getListSelectedData() {
		return listSelectedData;
	}

	public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
		this.listSelectedData = listSelectedData;
	}
}
