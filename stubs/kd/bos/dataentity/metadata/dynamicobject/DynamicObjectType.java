// Stand-in for the host platform: the type of a data object, its properties in metadata order, and where a level
// of an entity is stored (table alias, DB route) and shown (display name).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectType implements IDataEntityType, Cloneable {

	private final String name;
	private Map<String, DynamicProperty> properties = new LinkedHashMap<>();
	private String alias;
	private String dbRouteKey;
	private LocaleString displayName;
	private IDataEntityType parent;

	public DynamicObjectType(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	/** Adds the property to this level (it replaces one of the same name). */
	public void addProperty(DynamicProperty property) {
		property.setParent(this);
		property.setOrdinal(properties.size());
		properties.put(property.getName(), property);
		if (property instanceof EntryProp) {
			((EntryProp) property)._collectionItemPropertyType.setParent(this);
		}
	}

	public DynamicProperty getProperty(String name) {
		return properties.get(name);
	}

	public DataEntityPropertyCollection getProperties() {
		DataEntityPropertyCollection collection = new DataEntityPropertyCollection();
		collection.addAll(properties.values());
		return collection;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	/** The DB route of the level; a level without one is stored where the level holding it is. */
	public String getDBRouteKey() {
		return dbRouteKey == null && parent instanceof DynamicObjectType ? ((DynamicObjectType) parent).getDBRouteKey()
				: dbRouteKey;
	}

	public void setDBRouteKey(String dbRouteKey) {
		this.dbRouteKey = dbRouteKey;
	}

	@Override
	public LocaleString getDisplayName() {
		return displayName == null ? new LocaleString(name) : displayName;
	}

	public void setDisplayName(LocaleString displayName) {
		this.displayName = displayName;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	public void setParent(IDataEntityType parent) {
		this.parent = parent;
	}

	@Override
	public ISimpleProperty getPrimaryKey() {
		DynamicProperty id = properties.get("id");
		return id instanceof ISimpleProperty ? (ISimpleProperty) id : null;
	}

	/** A deep copy: properties and entry levels are copied, so changing the copy leaves this type as it is. */
	@Override
	public Object clone() throws CloneNotSupportedException {
		DynamicObjectType copy = (DynamicObjectType) super.clone();
		copy.properties = new LinkedHashMap<>();
		for (DynamicProperty property : properties.values()) {
			DynamicProperty propertyCopy = (DynamicProperty) property.clone();
			if (property instanceof EntryProp) {
				((EntryProp) propertyCopy)._collectionItemPropertyType =
						(DynamicObjectType) ((EntryProp) property)._collectionItemPropertyType.clone();
			}
			copy.addProperty(propertyCopy);
		}
		return copy;
	}

	@Override
	public String toString() {
		return name;
	}
}
