// Stand-in for the host platform: a field whose record may be of one of several base-data entities
// ("itemclass:<entityId>,<entityId>").
package kd.bos.entity.property;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class ItemClassTypeProp extends DynamicSimpleProperty {

	public ItemClassTypeProp(String name, String type) {
		super(name, type);
	}

	public List<String> getBaseEntityIds() {
		return Arrays.asList(getType().substring(getType().indexOf(':') + 1).split(","));
	}
}
