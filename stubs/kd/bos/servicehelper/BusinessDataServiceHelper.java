// Stand-in for the host platform: whole data objects (entries included) from the store; "from cache" is the same.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Metadata;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	private BusinessDataServiceHelper() {
	}

	/** A new data object of the entity: typed by its metadata, or schemaless when it has none. */
	public static DynamicObject newDynamicObject(String entityName) {
		Metadata meta = Metadata.load(entityName);
		return new DynamicObject(meta == null ? new MainEntityType(entityName) : meta.type);
	}

	/** The records passing the filters; all their fields are loaded, whatever selectProperties names. */
	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		return load(entityName, selectProperties, filters, null);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
		List<DynamicObject> found = Store.current().query(entityName, filters);
		Query.sort(found, orderBy);
		return found.toArray(new DynamicObject[0]);
	}

	/** A page (from 0) of at most pageSize records. */
	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
			int pageIndex, int pageSize) {
		DynamicObject[] all = load(entityName, selectProperties, filters, orderBy);
		int from = Math.min(all.length, pageIndex * pageSize);
		return Arrays.copyOfRange(all, from, Math.min(all.length, from + pageSize));
	}

	/** The records of these ids that exist, in the order given. */
	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		List<DynamicObject> found = new ArrayList<>();
		for (Object pk : pks) {
			DynamicObject record = Store.current().load(type.getName(), pk);
			if (record != null) {
				found.add(record);
			}
		}
		return found.toArray(new DynamicObject[0]);
	}

	/** The record, or null when there is none. */
	public static DynamicObject loadSingle(Object pk, String entityName) {
		return pk == null ? null : Store.current().load(entityName, pk);
	}

	/** The first record passing the filters, or null. */
	public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
		DynamicObject[] found = load(entityName, selectProperties, filters);
		return found.length == 0 ? null : found[0];
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return loadSingle(pk, entityName);
	}

	/** The records passing the filters, by id. */
	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
		Map<Object, DynamicObject> found = new LinkedHashMap<>();
		for (DynamicObject record : load(entityName, selectProperties, filters)) {
			found.put(record.getPkValue(), record);
		}
		return found;
	}
}
