// Stand-in for the host platform: the metadata service; the runtime metadata of an entity.
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

	private MetadataServiceHelper() {
	}

	public static MainEntityType getDataEntityType(String entityId) {
		return EntityMetadataCache.getDataEntityType(entityId);
	}
}
