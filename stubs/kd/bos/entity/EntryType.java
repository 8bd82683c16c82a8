// Stand-in for the host platform: the row type of an entry; properties may be registered on it at run time.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class EntryType extends EntityType {

	public EntryType(String name) {
		super(name);
	}

	public void registerSimpleProperty(DynamicSimpleProperty property) {
		addProperty(property);
	}

	public void registerComplexProperty(DynamicComplexProperty property) {
		addProperty(property);
	}
}
