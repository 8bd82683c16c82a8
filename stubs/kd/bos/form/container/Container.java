// Stand-in for the host platform: a container (panel) of a form, holding controls; a click on it reaches its click
// listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;

public class Container extends Control {

	private final List<Control> items = new ArrayList<>();

	public void addClickListener(ClickListener listener) {
		addListener(ClickListener.class, listener);
	}

	public List<Control> getItems() {
		return items;
	}
}
