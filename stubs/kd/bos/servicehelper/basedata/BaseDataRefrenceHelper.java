// Stand-in for the host platform: whether records (or entry rows) of an entity are referenced, answered from the
// store: a record refers to one when a reference field of it (header or entry) that names the entity holds its id.
package kd.bos.servicehelper.basedata;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Store;

public class BaseDataRefrenceHelper {

	public static boolean isRefrenced(String entityName, Object pk) {
		return !checkRefrenced(entityName, new Object[] {pk}, null, null, null).isEmpty();
	}

	/**
	 * The referenced pks, each with the first record referring to it. Referring records of the ignored entities do
	 * not count; given refEntityIds, only records of those entities count; ignoreRefFields are fields that do not.
	 */
	public static Map<Object, BaseDataCheckRefrenceResult> checkRefrenced(String entityName, Object[] pks,
			List<String> ignoreRefEntityIds, List<String> refEntityIds, List<String> ignoreRefFields) {
		Store store = Store.current();
		Map<Object, BaseDataCheckRefrenceResult> found = new HashMap<>();
		for (String entity : store.entities()) {
			if (ignoreRefEntityIds != null && ignoreRefEntityIds.contains(entity)
					|| refEntityIds != null && !refEntityIds.contains(entity)) {
				continue;
			}
			for (DynamicObject record : store.query(entity)) {
				for (Object pk : pks) {
					if (!found.containsKey(pk) && refers(record, entityName, pk, ignoreRefFields)) {
						found.put(pk, new BaseDataCheckRefrenceResult(entity, record.getPkValue()));
					}
				}
			}
		}
		return found;
	}

	private static boolean refers(DynamicObject object, String entityName, Object pk, List<String> ignoreRefFields) {
		for (Map.Entry<String, Object> e : object.getDataStorage().entrySet()) {
			DynamicProperty property = object.getDataEntityType() == null ? null
					: object.getDataEntityType().getProperty(e.getKey());
			Object value = e.getValue();
			if (value instanceof Collection && !(property != null && entityName.equals(property.getBaseEntityId()))) {
				for (Object row : (Collection<?>) value) {
					if (row instanceof DynamicObject && refers((DynamicObject) row, entityName, pk, ignoreRefFields)) {
						return true;
					}
				}
			} else if (property != null && entityName.equals(property.getBaseEntityId()) && value != null
					&& (ignoreRefFields == null || !ignoreRefFields.contains(e.getKey()))) {
				for (Object item : value instanceof Collection ? (Collection<?>) value : Collections.singleton(value)) {
					if (pk.toString().equals(String.valueOf(idOf(entityName, item)))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** The id a stored reference value names: a record's id, else the id of the record its number names, else itself. */
	private static Object idOf(String entityName, Object value) {
		if (value instanceof DynamicObject) {
			DynamicObject record = (DynamicObject) value;
			return record.getPkValue() != null ? record.getPkValue() : record.get("fbasedataid_id");
		}
		DynamicObject record = Store.current().reference(entityName, value);
		return record == null ? value : record.getPkValue();
	}
}
