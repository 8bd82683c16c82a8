// Stand-in for the host platform: the design of a column of an entry grid: its key, caption and field.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.Field;

public class EntryFieldAp {

	private String id;
	private String key;
	private LocaleString name;
	private Field field;

	public void setId(String id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public LocaleString getName() {
		return name;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	public void setField(Field field) {
		this.field = field;
	}
}
