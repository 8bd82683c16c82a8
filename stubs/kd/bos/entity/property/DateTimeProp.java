// Stand-in for the host platform: a date-time field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DateTimeProp extends DynamicSimpleProperty {

	public DateTimeProp(String name, String type) {
		super(name, type);
	}
}
