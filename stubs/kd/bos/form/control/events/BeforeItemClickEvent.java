// Stand-in for the host platform: fired before a toolbar item's click; a cancel stops it and its operation.
package kd.bos.form.control.events;

import kd.bos.host.CancelEvent;

public class BeforeItemClickEvent extends CancelEvent {

	private static final long serialVersionUID = 1L;

	private final String itemKey;

	public BeforeItemClickEvent(Object source, String itemKey) {
		super(source);
		this.itemKey = itemKey;
	}

	public String getItemKey() {
		return itemKey;
	}
}
