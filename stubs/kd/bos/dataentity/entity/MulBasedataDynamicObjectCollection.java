// Stand-in for the host platform: the value of a multi-reference field, rows with pkid, fbasedataid (the record)
// and fbasedataid_id (its id), in this order.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

	private static final long serialVersionUID = 1L;

	private static final DynamicObjectType ROW_TYPE = new DynamicObjectType("mulbasedata");

	static {
		ROW_TYPE.addProperty(new DynamicProperty("pkid", "long"));
		ROW_TYPE.addProperty(new DynamicProperty("fbasedataid", "object"));
		ROW_TYPE.addProperty(new DynamicProperty("fbasedataid_id", "object"));
	}

	public MulBasedataDynamicObjectCollection() {
		super(ROW_TYPE, null);
	}
}
