// Stand-in for the host platform: a property holding a data object (a base-data reference).
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicComplexProperty extends DynamicProperty {

	public DynamicComplexProperty(String name, String type) {
		super(name, type);
	}
}
