// Stand-in for the host platform: a multi-select base-data field, stored in its own table (its alias) with the columns
// fpkid, the owner's key and fbasedataid.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {

	public MulBasedataProp(String name, String type) {
		super(name, type);
	}
}
