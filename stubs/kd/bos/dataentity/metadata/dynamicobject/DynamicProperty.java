// Stand-in for the host platform: a field of an entity, typed by its metadata ("text", "integer", "combo:A,B", ...).
// A reference field ("basedata:<entityId>", "mulbasedata:<entityId>") holds the referenced record(s).
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.host.Store;

public class DynamicProperty implements IDataEntityProperty {

	private final String name;
	private final String type;

	public DynamicProperty(String name, String type) {
		this.name = name;
		this.type = type;
	}

	@Override
	public String getName() {
		return name;
	}

	/** The field's type as its metadata gives it. */
	public String getType() {
		return type;
	}

	/** The entity a reference field refers to, or null for other fields. */
	public String getBaseEntityId() {
		return type.startsWith("basedata:") || type.startsWith("mulbasedata:") ? type.substring(type.indexOf(':') + 1)
				: null;
	}

	/**
	 * The value as this field stores it: text as String, numbers as Integer, Long or BigDecimal, flags as Boolean;
	 * a reference field takes a record, or an id or number of one, and holds the stored record (null when none).
	 */
	public Object convert(Object value) {
		String kind = type.split(":")[0];
		if ("mulbasedata".equals(kind)) {
			return references(value);
		}
		if (value == null || value.toString().trim().isEmpty() && !"text".equals(kind)) {
			return null;
		}
		String text = value.toString().trim();
		switch (kind) {
			case "text":
			case "mltext":
			case "combo":
				return value.toString();
			case "integer":
				return new BigDecimal(text).intValue();
			case "long":
				return new BigDecimal(text).longValue();
			case "decimal":
				return new BigDecimal(text);
			case "boolean":
				return "true".equalsIgnoreCase(text) || "1".equals(text);
			case "basedata":
				return value instanceof DynamicObject ? value : Store.current().reference(getBaseEntityId(), value);
			default:
				return value;
		}
	}

	/** A multi-reference value: rows holding fbasedataid (the record) and fbasedataid_id (its id). */
	private MulBasedataDynamicObjectCollection references(Object value) {
		MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection();
		Collection<?> items = value == null ? Arrays.asList() : value instanceof Collection ? (Collection<?>) value
				: value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value.toString().split(","));
		for (Object item : items) {
			if (item instanceof DynamicObject && ((DynamicObject) item).get("fbasedataid") instanceof DynamicObject) {
				item = ((DynamicObject) item).get("fbasedataid");
			}
			Object record = item instanceof DynamicObject ? item : Store.current().reference(getBaseEntityId(), item);
			if (record != null) {
				DynamicObject row = rows.addNew();
				row.set("fbasedataid", record);
				row.set("fbasedataid_id", ((DynamicObject) record).getPkValue());
			}
		}
		return rows;
	}
}
