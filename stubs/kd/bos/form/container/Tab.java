// Stand-in for the host platform: a tab control; the host sets its current page, then fires tabSelected.
package kd.bos.form.container;

import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.host.FormView;

public class Tab extends Container {

	private String currentTab;

	public String getCurrentTab() {
		return currentTab;
	}

	public void addTabSelectListener(TabSelectListener listener) {
		addListener(TabSelectListener.class, listener);
	}

	public void addItemClickListener(ItemClickListener listener) {
		addListener(ItemClickListener.class, listener);
	}

	/** The user selects a page (for the host): it becomes current, then the tab-select listeners hear of it. */
	public void select(String tabKey) {
		currentTab = tabKey;
		TabSelectEvent event = new TabSelectEvent(this);
		getListeners(TabSelectListener.class).forEach(l -> l.tabSelected(event));
	}

	/** Shows the page (the user sees it), as if the user had selected it. */
	public void activeTab(String tabKey) {
		((FormView) getView()).print("tab " + getKey() + ": " + tabKey);
		select(tabKey);
	}
}
