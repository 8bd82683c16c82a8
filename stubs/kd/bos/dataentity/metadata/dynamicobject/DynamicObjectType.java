// Stand-in for the host platform: the type of a data object, its properties in metadata order.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {

	private final String name;
	private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

	public DynamicObjectType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addProperty(DynamicProperty property) {
		properties.put(property.getName(), property);
	}

	public DynamicProperty getProperty(String name) {
		return properties.get(name);
	}

	public Collection<DynamicProperty> getProperties() {
		return properties.values();
	}
}
