// Stand-in for the host platform: the type of a form's or entity's main data object.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

	public MainEntityType(String name) {
		super(name);
	}
}
