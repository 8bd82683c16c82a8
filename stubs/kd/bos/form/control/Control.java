// Stand-in for the host platform: a control of a form, made from the form's metadata.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;

public class Control {

	private String key;
	private IFormView view;
	private final List<Object> listeners = new ArrayList<>();

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public IFormView getView() {
		return view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	/** The click and item-click listeners registered on this control (for the host). */
	public List<Object> getListeners() {
		return listeners;
	}
}
