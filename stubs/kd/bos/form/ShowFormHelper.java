// Stand-in for the host platform: builds the show parameter of an entity's list.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

	/** The list of the entity (form "bos_list"); isLookUp opens it to pick records. */
	public static ListShowParameter createShowListForm(String entityNumber, boolean isMultiSelect, int f7Style,
			boolean isLookUp) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId("bos_list");
		parameter.setBillFormId(entityNumber);
		parameter.setLookUp(isLookUp);
		parameter.setMultiSelect(isMultiSelect);
		return parameter;
	}
}
