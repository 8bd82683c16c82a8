// Stand-in for the host platform: the properties of an entity level, in metadata order.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityPropertyCollection extends ArrayList<DynamicProperty> {

	private static final long serialVersionUID = 1L;

	public boolean containsKey(String name) {
		return get(name) != null;
	}

	/** The property of this name, or null. */
	public DynamicProperty get(String name) {
		return stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
	}
}
