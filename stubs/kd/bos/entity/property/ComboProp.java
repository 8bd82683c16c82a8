// Stand-in for the host platform: a drop-down field ("combo:A,B" or with names "combo:A=Name,B=Name"); its items
// can be replaced at run time.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicSimpleProperty {

	private List<ValueMapItem> comboItems;

	public ComboProp(String name, String type) {
		super(name, type);
	}

	/** The items: those set, else those of the metadata type. */
	public List<ValueMapItem> getComboItems() {
		if (comboItems == null) {
			comboItems = new ArrayList<>();
			String items = getType().indexOf(':') < 0 ? "" : getType().substring(getType().indexOf(':') + 1);
			for (String item : items.split(",")) {
				if (!item.isEmpty()) {
					String[] parts = item.split("=", 2);
					ValueMapItem valueMapItem = new ValueMapItem();
					valueMapItem.setValue(parts[0]);
					valueMapItem.setName(new LocaleString(parts[parts.length - 1]));
					comboItems.add(valueMapItem);
				}
			}
		}
		return comboItems;
	}

	public void setComboItems(List<ValueMapItem> comboItems) {
		this.comboItems = comboItems;
	}
}
