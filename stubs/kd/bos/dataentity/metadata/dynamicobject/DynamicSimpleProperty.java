// Stand-in for the host platform: a property holding one plain value.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {

	public DynamicSimpleProperty(String name, String type) {
		super(name, type);
	}
}
