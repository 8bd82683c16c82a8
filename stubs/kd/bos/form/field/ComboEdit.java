// Stand-in for the host platform: the edit control of a drop-down field; the items set are shown to the user.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.FormView;

public class ComboEdit extends FieldEdit {

	private List<ComboItem> comboItems = new ArrayList<>();

	public void setComboItems(List<ComboItem> comboItems) {
		this.comboItems = comboItems;
		((FormView) getView()).print("combo " + getKey() + ": " + comboItems);
	}

	public List<ComboItem> getComboItems() {
		return comboItems;
	}
}
