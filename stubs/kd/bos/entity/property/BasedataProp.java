// Stand-in for the host platform: a base-data reference ("basedata:<entityId>"); the database stores the referenced
// id in the column of its alias, through the companion property <name>_id.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Metadata;

public class BasedataProp extends DynamicComplexProperty {

	public BasedataProp(String name, String type) {
		super(name, type);
	}

	/** The type of the referenced records; a type with a long id when the entity has no metadata. */
	public DynamicObjectType getDynamicComplexPropertyType() {
		if (Metadata.load(getBaseEntityId()) != null) {
			return EntityMetadataCache.getDataEntityType(getBaseEntityId());
		}
		DynamicObjectType type = new DynamicObjectType(getBaseEntityId());
		type.addProperty(new LongProp("id", "long"));
		return type;
	}

	/** The object itself is not stored; its id is. */
	@Override
	public boolean isDbIgnore() {
		return true;
	}

	/** The companion property holding the referenced id in the column. */
	public DynamicSimpleProperty getRefIdProp() {
		DynamicSimpleProperty refId = new DynamicSimpleProperty(getName() + "_id", "long");
		refId.setAlias(getAlias());
		refId.setParent(getParent());
		return refId;
	}
}
