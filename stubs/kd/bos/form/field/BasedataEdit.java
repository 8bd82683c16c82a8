// Stand-in for the host platform: the edit control of a reference field; its F7 lookup lists the referenced
// entity's records (the runner's f7 and pick commands).
package kd.bos.form.field;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		addListener(BeforeF7SelectListener.class, listener);
	}

	public void addAfterF7SelectListener(AfterF7SelectListener listener) {
		addListener(AfterF7SelectListener.class, listener);
	}
}
