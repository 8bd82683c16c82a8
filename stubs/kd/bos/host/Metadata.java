// Stand-in for the host platform: reads a form's or entity's metadata, metadata/<id>.json on the class path.
package kd.bos.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;

public class Metadata {

	/** The property class of each field type that has its own. */
	private static final Map<String, String> PROPERTY_CLASSES = new HashMap<>();

	static {
		PROPERTY_CLASSES.put("text", "TextProp");
		PROPERTY_CLASSES.put("mltext", "MuliLangTextProp");
		PROPERTY_CLASSES.put("long", "LongProp");
		PROPERTY_CLASSES.put("date", "DateTimeProp");
		PROPERTY_CLASSES.put("basedata", "BasedataProp");
		PROPERTY_CLASSES.put("mulbasedata", "MulBasedataProp");
		PROPERTY_CLASSES.put("combo", "ComboProp");
		PROPERTY_CLASSES.put("itemclass", "ItemClassTypeProp");
	}

	public final String id;
	public final JSONObject json;
	public final MainEntityType type;

	private Metadata(String id, JSONObject json) {
		this.id = id;
		this.json = json;
		this.type = new MainEntityType(id);
		type.setAppId(json.getString("app"));
		build(type, json, "bill".equals(json.getString("type")) || "base".equals(json.getString("type")));
		String parent = json.getString("parent");
		Metadata parentMeta = parent == null ? null : load(parent);
		type.setInheritPath(parentMeta == null ? parent == null ? "" : parent
				: parentMeta.type.getInheritPath().isEmpty() ? parent : parent + "," + parentMeta.type.getInheritPath());
	}

	/** The metadata of the id, or null when there is none. */
	public static Metadata load(String id) {
		try (InputStream in = Metadata.class.getResourceAsStream("/metadata/" + id + ".json")) {
			if (in == null) {
				return null;
			}
			String text = new String(readAll(in), StandardCharsets.UTF_8);
			JSONObject json = JSON.parseObject(text, Feature.OrderedField);
			// An entity that gives no fields of its own takes its parent's fields, entries, controls and plug-ins.
			Metadata parent = json.containsKey("parent") && !json.containsKey("fields") ? load(json.getString("parent")) : null;
			if (parent != null) {
				parent.json.forEach(json::putIfAbsent);
			}
			return new Metadata(id, json);
		} catch (IOException e) {
			throw new IllegalStateException("metadata " + id + ": " + e.getMessage(), e);
		}
	}

	/** The ids of all metadata files (of the class-path directories). */
	public static List<String> ids() {
		try {
			Set<String> ids = new TreeSet<>();
			for (URL dir : Collections.list(Metadata.class.getClassLoader().getResources("metadata"))) {
				for (File file : new File(dir.toURI()).listFiles()) {
					ids.add(file.getName().replaceFirst("\\.json$", ""));
				}
			}
			return new ArrayList<>(ids);
		} catch (URISyntaxException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** A list of names (plugins, listplugins); empty when absent. */
	public List<String> names(String key) {
		return json.containsKey(key) ? json.getJSONArray(key).toJavaList(String.class) : Collections.emptyList();
	}

	/** The type of the operation of this key, or null. */
	public String operation(String key) {
		JSONObject operations = json.getJSONObject("operations");
		return operations == null ? null : operations.getString(key);
	}

	/**
	 * Gives new data the default values of its fields ("@org": the context's org) and the default rows of its entries
	 * ("rows": n).
	 */
	public void fillDefaults(DynamicObject data) {
		fillDefaults(data, json);
		JSONObject entries = json.getJSONObject("entries");
		if (entries != null) {
			for (String key : entries.keySet()) {
				DynamicObjectCollection rows = data.getDynamicObjectCollection(key);
				for (int i = 0; i < entries.getJSONObject(key).getIntValue("rows"); i++) {
					DynamicObject row = rows.addNew();
					row.set("seq", i + 1);
					fillDefaults(row, entries.getJSONObject(key));
				}
			}
		}
	}

	private static void fillDefaults(DynamicObject data, JSONObject json) {
		JSONObject fields = json.getJSONObject("fields");
		for (String key : fields == null ? Collections.<String>emptySet() : fields.keySet()) {
			Object spec = fields.get(key);
			if (spec instanceof JSONObject && ((JSONObject) spec).containsKey("default")) {
				Object value = ((JSONObject) spec).get("default");
				if ("@org".equals(value)) {
					value = RequestContext.get().getOrgId() == 0 ? null : RequestContext.get().getOrgId();
				}
				data.set(key, data.getDataEntityType().getProperty(key).convert(value));
			}
		}
	}

	/** A stored entity's (a bill's or base data's) fields have a column, f<key> unless the field names its alias. */
	private static void build(DynamicObjectType type, JSONObject json, boolean stored) {
		type.setAlias(json.getString("table"));
		type.setDBRouteKey(json.getString("dbroute"));
		if (json.containsKey("name")) {
			type.setDisplayName(new LocaleString(json.getString("name")));
		}
		DynamicSimpleProperty id = "text".equals(json.getString("pktype")) ? new TextProp("id", "text") : new LongProp("id", "long");
		id.setAlias(json.containsKey("table") ? json.getString("pk") == null ? "fid" : json.getString("pk") : "");
		type.addProperty(id);
		JSONObject fields = json.getJSONObject("fields");
		if (fields != null) {
			for (Map.Entry<String, Object> field : fields.entrySet()) {
				type.addProperty(property(field.getKey(), field.getValue(), stored));
			}
		}
		JSONObject entries = json.getJSONObject("entries");
		if (entries != null) {
			for (String key : entries.keySet()) {
				DynamicObjectType rowType = new EntryType(key);
				rowType.addProperty(new DynamicProperty("seq", "integer"));
				build(rowType, entries.getJSONObject(key), stored);
				EntryProp entry = new EntryProp(key, rowType);
				entry.setDisplayName(rowType.getDisplayName());
				type.addProperty(entry);
			}
		}
	}

	/** The property of a field: by its type ("text", ...) or by an object with type, alias, group, name (caption)
	 * and prop (the property class of kd.bos.entity.property, as CreateDateProp). */
	private static DynamicProperty property(String key, Object spec, boolean stored) {
		JSONObject field = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
		String type = spec instanceof JSONObject ? field.getString("type") : spec.toString();
		String className = field.getString("prop");
		if (className == null) {
			className = PROPERTY_CLASSES.get(type.split(":")[0]);
		}
		DynamicProperty property;
		try {
			property = className == null ? new DynamicSimpleProperty(key, type)
					: (DynamicProperty) Class.forName("kd.bos.entity.property." + className)
							.getConstructor(String.class, String.class).newInstance(key, type);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("field " + key + ": no property class " + className, e);
		}
		property.setAlias(field.getString("alias") == null && stored ? "f" + key : field.getString("alias"));
		property.setTableGroup(field.getString("group"));
		// the caption is the key where the metadata gives no name
		property.setDisplayName(new LocaleString(field.containsKey("name") ? field.getString("name") : key));
		return property;
	}
}
