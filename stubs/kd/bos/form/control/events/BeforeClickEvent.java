// Stand-in for the host platform: fired before a click; a cancel stops it.
package kd.bos.form.control.events;

import kd.bos.host.CancelEvent;

public class BeforeClickEvent extends CancelEvent {

	private static final long serialVersionUID = 1L;

	public BeforeClickEvent(Object source) {
		super(source);
	}
}
