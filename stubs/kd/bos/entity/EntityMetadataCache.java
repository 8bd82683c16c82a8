// Stand-in for the host platform: the runtime metadata of an entity, read from its metadata file.
package kd.bos.entity;

import kd.bos.host.Metadata;

public class EntityMetadataCache {

	private EntityMetadataCache() {
	}

	/** The entity's type with all its levels; an entity without metadata is an error. */
	public static MainEntityType getDataEntityType(String entityId) {
		Metadata meta = Metadata.load(entityId);
		if (meta == null) {
			throw new IllegalArgumentException("no metadata for " + entityId);
		}
		return meta.type;
	}
}
