// Stand-in for the host platform: the type of a form's or entity's main data object.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

	private String inheritPath = "";
	private String appId;

	public MainEntityType(String name) {
		super(name);
	}

	/** The entities this one inherits from, nearest first, joined by ","; "" when none. */
	public String getInheritPath() {
		return inheritPath;
	}

	public void setInheritPath(String inheritPath) {
		this.inheritPath = inheritPath;
	}

	/** The fields of every level by their key (entries themselves are not fields). */
	public Map<String, IDataEntityProperty> getAllFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		for (EntityType entity : getAllEntities().values()) {
			for (DynamicProperty property : entity.getProperties()) {
				if (!(property instanceof EntryProp)) {
					fields.putIfAbsent(property.getName(), property);
				}
			}
		}
		return fields;
	}

	/** The application the entity belongs to (the metadata's "app"). */
	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	/** Every level by its name: this entity first, then its entries and their sub-entries. */
	public Map<String, EntityType> getAllEntities() {
		Map<String, EntityType> entities = new LinkedHashMap<>();
		collect(this, entities);
		return entities;
	}

	private static void collect(DynamicObjectType type, Map<String, EntityType> entities) {
		if (type instanceof EntityType) {
			entities.put(type.getName(), (EntityType) type);
		}
		for (DynamicProperty property : type.getProperties()) {
			if (property instanceof EntryProp) {
				collect(((EntryProp) property)._collectionItemPropertyType, entities);
			}
		}
	}

	/** The field of this key on any level; null when there is none. */
	public IDataEntityProperty findProperty(String name) {
		return getAllFields().get(name);
	}
}
