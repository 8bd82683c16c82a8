// Stand-in for the host platform: the base of list plug-ins; they get the list toolbar's item clicks.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;

public class AbstractListPlugin extends AbstractFormPlugin {

	/** Fired when the list opens and when its filter changes. */
	public void setFilter(SetFilterEvent e) {
	}

	public ListSelectedRowCollection getSelectedRows() {
		return ((BillList) getControl("billlistap")).getSelectedRows();
	}
}
