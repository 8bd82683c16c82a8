// Stand-in for the host platform: a long integer field (as the primary key).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class LongProp extends DynamicSimpleProperty {

	public LongProp(String name, String type) {
		super(name, type);
	}
}
