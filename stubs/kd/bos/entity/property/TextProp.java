// Stand-in for the host platform: a text field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class TextProp extends DynamicSimpleProperty {

	public TextProp(String name, String type) {
		super(name, type);
	}

	public TextProp() {
		super(null, "text");
	}
}
