// Stand-in for the host platform: a field of an entity, typed by its metadata ("text", "integer", "combo:A,B", ...).
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;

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

	/** The value as this field stores it: text as String, numbers as Integer, Long or BigDecimal, flags as Boolean. */
	public Object convert(Object value) {
		String kind = type.split(":")[0];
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
			default:
				return value;
		}
	}
}
