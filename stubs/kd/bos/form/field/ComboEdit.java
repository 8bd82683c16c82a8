// Stand-in for the host platform: the edit control of a drop-down field; the items set are shown to the user.
package kd.bos.form.field;

import java.util.List;

import kd.bos.host.FormView;

public class ComboEdit extends FieldEdit {

	public void setComboItems(List<ComboItem> comboItems) {
		((FormView) getView()).print("combo " + getKey() + ": " + comboItems);
	}
}
