// Stand-in for the host platform: an entry (a collection of rows) of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

	/** The type of the entry's rows. */
	public DynamicObjectType _collectionItemPropertyType;

	public EntryProp(String name, DynamicObjectType itemType) {
		super(name, "entry");
		this._collectionItemPropertyType = itemType;
	}
}
