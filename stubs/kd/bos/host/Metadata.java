// Stand-in for the host platform: reads a form's or entity's metadata, metadata/<id>.json on the class path.
package kd.bos.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

public class Metadata {

	public final String id;
	public final JSONObject json;
	public final MainEntityType type;

	private Metadata(String id, JSONObject json) {
		this.id = id;
		this.json = json;
		this.type = new MainEntityType(id);
		build(type, json);
	}

	/** The metadata of the id, or null when there is none. */
	public static Metadata load(String id) {
		try (InputStream in = Metadata.class.getResourceAsStream("/metadata/" + id + ".json")) {
			if (in == null) {
				return null;
			}
			String text = new String(readAll(in), StandardCharsets.UTF_8);
			return new Metadata(id, JSON.parseObject(text, Feature.OrderedField));
		} catch (IOException e) {
			throw new IllegalStateException("metadata " + id + ": " + e.getMessage(), e);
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

	private static void build(DynamicObjectType type, JSONObject json) {
		type.addProperty(new DynamicProperty("id", "long"));
		JSONObject fields = json.getJSONObject("fields");
		if (fields != null) {
			for (Map.Entry<String, Object> field : fields.entrySet()) {
				Object spec = field.getValue();
				String fieldType = spec instanceof JSONObject ? ((JSONObject) spec).getString("type") : spec.toString();
				type.addProperty(new DynamicProperty(field.getKey(), fieldType));
			}
		}
		JSONObject entries = json.getJSONObject("entries");
		if (entries != null) {
			for (String key : entries.keySet()) {
				DynamicObjectType rowType = new DynamicObjectType(key);
				rowType.addProperty(new DynamicProperty("seq", "integer"));
				build(rowType, entries.getJSONObject(key));
				type.addProperty(new EntryProp(key, rowType));
			}
		}
	}
}
