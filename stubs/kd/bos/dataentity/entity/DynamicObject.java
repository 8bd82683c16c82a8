// Stand-in for the host platform: a data object holding its values by property name, typed by its
// DynamicObjectType (or schemaless when the type is null). Getters convert the way callers expect.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class DynamicObject {

	private final DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private final DataEntityState state = new DataEntityState();
	private Object parent;

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DataEntityState getDataEntityState() {
		return state;
	}

	/** The data object holding this entry row; null for a header. */
	public Object getParent() {
		return parent;
	}

	void setParent(Object parent) {
		this.parent = parent;
	}

	/** The values by property name, as stored (for the host). */
	public Map<String, Object> getDataStorage() {
		return values;
	}

	/**
	 * A reference field holding an id (or ids) gives the referenced record(s); "<field>_id" gives its id. A text
	 * field never set reads as "", a flag as false, a multi-reference field as no rows, as the host's defaults give
	 * them.
	 */
	public Object get(String name) {
		Object value = values.get(name);
		int dot = name.indexOf('.');
		if (value == null && dot > 0 && !values.containsKey(name)) {
			Object reference = get(name.substring(0, dot));
			return reference instanceof DynamicObject ? ((DynamicObject) reference).get(name.substring(dot + 1)) : null;
		}
		DynamicProperty property = type == null ? null : type.getProperty(name);
		if (value == null && property instanceof EntryProp) {
			value = new DynamicObjectCollection(((EntryProp) property)._collectionItemPropertyType, this);
			values.put(name, value);
		} else if (value == null && property == null && type != null && name.endsWith("_id")) {
			DynamicProperty reference = type.getProperty(name.substring(0, name.length() - 3));
			if (reference != null && reference.getBaseEntityId() != null) {
				Object record = get(reference.getName());
				return record instanceof DynamicObject ? ((DynamicObject) record).getPkValue() : 0L;
			}
		} else if (value != null && property != null && property.getBaseEntityId() != null
				&& !(value instanceof DynamicObject) && !(value instanceof MulBasedataDynamicObjectCollection)) {
			value = property.convert(value);
			values.put(name, value);
		}
		if (!values.containsKey(name) && type != null && type.getProperty(name) != null) {
			String kind = type.getProperty(name).getType();
			if (kind.startsWith("mulbasedata:")) {
				value = new MulBasedataDynamicObjectCollection();
				values.put(name, value);
				return value;
			}
			return "text".equals(kind) ? "" : "boolean".equals(kind) ? Boolean.FALSE : null;
		}
		return value;
	}

	/** The value of the property at this index of the type. */
	public String getString(int index) {
		return getString(type.getProperties().get(index).getName());
	}

	/** A check box takes "1"/"0" (or "true"/"false") as the flag it is. */
	public void set(String name, Object value) {
		DynamicProperty property = value instanceof String && type != null ? type.getProperty(name) : null;
		values.put(name, property != null && "boolean".equals(property.getType()) ? property.convert(value) : value);
	}

	/** A record or entry row not saved yet has the key 0, the default of a long key. */
	public Object getPkValue() {
		Object pk = values.get("id");
		DynamicProperty id = pk == null && type != null ? type.getProperty("id") : null;
		return id != null && "long".equals(id.getType()) ? (Object) 0L : pk;
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	public boolean getBoolean(String name) {
		Object value = get(name);
		return value instanceof Boolean ? (Boolean) value
				: value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
	}

	public int getInt(String name) {
		BigDecimal value = number(get(name));
		return value == null ? 0 : value.intValue();
	}

	public long getLong(String name) {
		BigDecimal value = number(get(name));
		return value == null ? 0L : value.longValue();
	}

	public BigDecimal getBigDecimal(String name) {
		BigDecimal value = number(get(name));
		return value == null ? BigDecimal.ZERO : value;
	}

	/** A multi-language text: the one held, or one made of the text held; null when empty. */
	public ILocaleString getLocaleString(String name) {
		Object value = get(name);
		return value == null || value instanceof ILocaleString ? (ILocaleString) value : new LocaleString(value.toString());
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		Object value = get(name);
		if (value == null) {
			value = new DynamicObjectCollection(null, this);
			values.put(name, value);
		}
		return (DynamicObjectCollection) value;
	}

	private static BigDecimal number(Object value) {
		if (value == null || value.toString().trim().isEmpty()) {
			return null;
		}
		return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
	}
}
