// Stand-in for the host platform: a container (panel) of a form; a click on it reaches its click listeners.
package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;

public class Container extends Control {

	public void addClickListener(ClickListener listener) {
		getListeners().add(listener);
	}
}
