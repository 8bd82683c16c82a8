// Stand-in for the host platform: a field of an entity, typed by its metadata ("text", "integer", "combo:A,B", ...),
// with its column (alias), split-table group, display name and owning level.
// A reference field ("basedata:<entityId>", "mulbasedata:<entityId>") holds the referenced record(s).
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Store;

public class DynamicProperty implements IDataEntityProperty, Cloneable {

	private String name;
	private final String type;
	private String alias = "";
	private String tableGroup;
	private LocaleString displayName;
	private IDataEntityType parent;
	private int ordinal;

	public DynamicProperty(String name, String type) {
		this.name = name;
		this.type = type;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int getOrdinal() {
		return ordinal;
	}

	void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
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

	@Override
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias == null ? "" : alias;
	}

	@Override
	public String getTableGroup() {
		return tableGroup;
	}

	public void setTableGroup(String tableGroup) {
		this.tableGroup = tableGroup;
	}

	/** The caption; null when the metadata gives none. */
	@Override
	public LocaleString getDisplayName() {
		return displayName;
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

	/** A property the database does not store by itself (as a base-data object, stored by its id). */
	@Override
	public boolean isDbIgnore() {
		return false;
	}

	/** The class of the values by the metadata type. */
	@Override
	public Class<?> getPropertyType() {
		switch (type.split(":")[0]) {
			case "text":
			case "combo":
				return String.class;
			case "mltext":
				return ILocaleString.class;
			case "integer":
				return Integer.class;
			case "long":
				return Long.class;
			case "decimal":
				return BigDecimal.class;
			case "boolean":
				return Boolean.class;
			case "date":
				return Date.class;
			case "basedata":
			case "mulbasedata":
				return DynamicObject.class;
			case "entry":
				return DynamicObjectCollection.class;
			default:
				return Object.class;
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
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
			case "date":
				return value instanceof Date ? value : date(text);
			case "basedata":
				return value instanceof DynamicObject ? value : Store.current().reference(getBaseEntityId(), value);
			default:
				return value;
		}
	}

	/** A date written "yyyy-MM-dd", optionally with " HH:mm:ss" (for the host). */
	public static Date date(String text) {
		try {
			return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException("not a date: " + text, e);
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
