// Stand-in for the host platform: a control of a form, made from the form's metadata.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;

public class Control {

	private String key;
	private IFormView view;
	private final Map<Class<?>, List<Object>> listeners = new HashMap<>();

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

	/** Registers a listener of this kind (clicks, item clicks, lookups, rows, ...) on this control. */
	public <T> void addListener(Class<T> kind, T listener) {
		listeners.computeIfAbsent(kind, k -> new ArrayList<>()).add(listener);
	}

	/** The listeners registered for this kind, in their order (for the host). */
	public <T> List<T> getListeners(Class<T> kind) {
		List<T> found = new ArrayList<>();
		listeners.getOrDefault(kind, new ArrayList<>()).forEach(listener -> found.add(kind.cast(listener)));
		return found;
	}
}
