// Stand-in for the host platform: the type of a form's or entity's main data object.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

	public MainEntityType(String name) {
		super(name);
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
}
