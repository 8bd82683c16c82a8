// Stand-in for the host platform: the edit control of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.host.FormView;

public class FieldEdit extends Control {

	public String getFieldKey() {
		return getKey();
	}

	/** The field must be filled (for an entry field, on every row). */
	public void setMustInput(boolean mustInput) {
		FormView view = (FormView) getView();
		view.print((mustInput ? "must input " : "may leave empty ") + getKey());
		if (mustInput) {
			view.mustInputs.add(getKey());
		} else {
			view.mustInputs.remove(getKey());
		}
	}
}
