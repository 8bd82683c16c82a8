// Stand-in for the host platform: the edit control of a reference field; its F7 lookup lists the referenced
// entity's records (the runner's f7 and pick commands).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {

	private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		getListeners().add(listener);
	}

	public void addAfterF7SelectListener(AfterF7SelectListener listener) {
		afterF7SelectListeners.add(listener);
	}

	/** The listeners told after records were chosen (for the host; kept apart from the before-F7 ones). */
	public List<AfterF7SelectListener> getAfterF7SelectListeners() {
		return afterF7SelectListeners;
	}
}
