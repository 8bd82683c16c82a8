// Stand-in for the host platform: the design of an entry grid: its columns, as client metadata or as the runtime
// controls of the columns.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

public class EntryAp {

	private String key;
	private final List<EntryFieldAp> items = new ArrayList<>();

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public List<EntryFieldAp> getItems() {
		return items;
	}

	/** The client metadata: "columns", one {key, caption} a column. */
	public Map<String, Object> createControl() {
		List<Map<String, Object>> columns = new ArrayList<>();
		for (EntryFieldAp item : items) {
			Map<String, Object> column = new LinkedHashMap<>();
			column.put("key", item.getKey());
			column.put("caption", item.getName() == null ? item.getKey() : item.getName().getLocaleValue());
			columns.add(column);
		}
		Map<String, Object> control = new LinkedHashMap<>();
		control.put("id", key);
		control.put("columns", columns);
		return control;
	}

	/** A container holding an edit control a column. */
	public Control buildRuntimeControl() {
		Container container = new Container();
		container.setKey(key);
		for (EntryFieldAp item : items) {
			FieldEdit edit = new FieldEdit();
			edit.setKey(item.getKey());
			container.getItems().add(edit);
		}
		return container;
	}
}
