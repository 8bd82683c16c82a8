// Stand-in for the host platform: a toolbar; its items fire item-click events.
package kd.bos.form.control;

import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {

	public void addItemClickListener(ItemClickListener listener) {
		addListener(ItemClickListener.class, listener);
	}
}
