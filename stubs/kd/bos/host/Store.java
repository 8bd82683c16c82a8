// Stand-in for the host platform: the records of every entity, in memory, with generated long ids (or text ids that
// are not numbers). Callers get copies; saving stores a copy. An entity's preset records, data/<entityId>.json on the
// class path, are added when the entity is first used; the entity objects (bos_entityobject) are made from the
// metadata files, with the app (bizapp) of their "app" number.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public class Store {

	/** Ids from this bound on (preset records' long ids) leave the generated ids as they are. */
	private static final long GENERATED_ID_BOUND = 1_000_000_000L;

	/** The entity objects: one a metadata file, its id the entity's key. */
	private static final String ENTITY_OBJECTS = "bos_entityobject";

	private final Map<String, Map<Object, DynamicObject>> records = new HashMap<>();
	private final Set<String> seeded = new HashSet<>();
	private long nextId = 100001;

	/** The store of the running session. */
	public static Store current() {
		return FormRunner.current().store;
	}

	public DynamicObject load(String entity, Object pk) {
		DynamicObject record = table(entity).get(key(pk));
		return record == null ? null : copy(record);
	}

	/** The record a reference field's value names: a record id, else a number; null when there is none. */
	public DynamicObject reference(String entity, Object value) {
		String text = value.toString().trim();
		DynamicObject record = load(entity, text);
		if (record == null) {
			List<DynamicObject> found = query(entity, new QFilter("number", "=", text));
			record = found.isEmpty() ? null : found.get(0);
		}
		return record;
	}

	/** The entities that have records. */
	public Set<String> entities() {
		return new HashSet<>(records.keySet());
	}

	public List<DynamicObject> query(String entity, QFilter... filters) {
		List<DynamicObject> found = new ArrayList<>();
		for (DynamicObject record : table(entity).values()) {
			if (Query.passes(record, filters)) {
				found.add(copy(record));
			}
		}
		return found;
	}

	/** A record id: a long, or a text id that is not a number (as an entity object's, its entity's key). */
	private static Object key(Object pk) {
		String text = pk.toString().trim();
		return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : text;
	}

	/** Stores a copy; the object and its entry rows get ids where they have none. */
	public void save(String entity, DynamicObject object) {
		assignIds(object);
		table(entity).put(key(object.getPkValue()), copy(object));
		object.getDataEntityState().setFromDatabase(true);
	}

	public void delete(String entity, Object pk) {
		table(entity).remove(key(pk));
	}

	/** Adds the records of a data file: {"entityId": [ {...}, ... ]}. Returns how many. */
	public int add(JSONObject data) {
		int count = 0;
		for (String entity : data.keySet()) {
			Metadata meta = Metadata.load(entity);
			for (Object item : data.getJSONArray(entity)) {
				save(entity, fromJson(meta == null ? new MainEntityType(entity) : meta.type, (JSONObject) item));
				count++;
			}
		}
		return count;
	}

	private Map<Object, DynamicObject> table(String entity) {
		if (seeded.add(entity)) {
			seed(entity);
		}
		return records.computeIfAbsent(entity, k -> new LinkedHashMap<>());
	}

	private void seed(String entity) {
		if (ENTITY_OBJECTS.equals(entity)) {
			for (String id : Metadata.ids()) {
				DynamicObject object = new DynamicObject(Metadata.load(ENTITY_OBJECTS).type);
				object.set("id", id);
				object.set("number", id);
				object.set("name", Metadata.load(id).json.getString("name"));
				object.set("bizapp", Metadata.load(id).json.getString("app"));
				save(entity, object);
			}
		}
		try (InputStream in = Store.class.getResourceAsStream("/data/" + entity + ".json")) {
			if (in != null) {
				add(JSON.parseObject(new String(Metadata.readAll(in), StandardCharsets.UTF_8), Feature.OrderedField));
			}
		} catch (IOException e) {
			throw new IllegalStateException("data " + entity + ": " + e.getMessage(), e);
		}
	}

	private DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
		DynamicObject object = new DynamicObject(type);
		for (Map.Entry<String, Object> e : json.entrySet()) {
			DynamicProperty property = type == null ? null : type.getProperty(e.getKey());
			Object value = e.getValue();
			if (property != null && property.getBaseEntityId() != null) {
				object.set(e.getKey(), value);
			} else if (value instanceof JSONArray) {
				DynamicObjectCollection rows = object.getDynamicObjectCollection(e.getKey());
				DynamicObjectType rowType = property instanceof EntryProp ? ((EntryProp) property)._collectionItemPropertyType : null;
				for (Object row : (JSONArray) value) {
					DynamicObject item = fromJson(rowType, (JSONObject) row);
					if (rowType != null && item.get("seq") == null) {
						item.set("seq", rows.size() + 1);
					}
					rows.add(item);
				}
			} else if (value instanceof JSONObject) {
				object.set(e.getKey(), fromJson(null, (JSONObject) value));
			} else {
				object.set(e.getKey(), "id".equals(e.getKey()) ? key(value)
						: property == null ? value : property.convert(value));
			}
		}
		return object;
	}

	/** Rows of an entry from JSON, typed by the entry's row type (for the host). */
	DynamicObjectCollection rows(DynamicObjectType rowType, JSONArray json) {
		DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
		json.forEach(row -> rows.add(fromJson(rowType, (JSONObject) row)));
		return rows;
	}

	private void assignIds(DynamicObject object) {
		forEachObject(object, each -> {
			if (each.getPkValue() == null || Long.valueOf(0L).equals(each.getPkValue())) {
				each.set("id", nextId++);
			} else if (each.getPkValue() instanceof Long && (Long) each.getPkValue() < GENERATED_ID_BOUND) {
				nextId = Math.max(nextId, (Long) each.getPkValue() + 1);
			}
		});
	}

	/** Runs the action on the object, then on each row of its entries, sub-entries included (for the host). */
	static void forEachObject(DynamicObject object, Consumer<DynamicObject> action) {
		action.accept(object);
		for (Object value : object.getDataStorage().values()) {
			if (value instanceof DynamicObjectCollection) {
				((DynamicObjectCollection) value).forEach(row -> forEachObject(row, action));
			}
		}
	}

	/** A deep copy, as read from the store: entry rows are copied, referenced records are shared. */
	private static DynamicObject copy(DynamicObject source) {
		DynamicObject copy = new DynamicObject(source.getDataEntityType());
		copy.getDataEntityState().setFromDatabase(true);
		for (Map.Entry<String, Object> e : source.getDataStorage().entrySet()) {
			Object value = e.getValue();
			if (value instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = (DynamicObjectCollection) value;
				DynamicObjectCollection rowsCopy = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
				rows.forEach(row -> rowsCopy.add(copy(row)));
				value = rowsCopy;
			}
			copy.set(e.getKey(), value);
		}
		return copy;
	}

	/** An id no record has or will be given. */
	public long genLongId() {
		return nextId++;
	}
}
