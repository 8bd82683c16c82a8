// Stand-in for the host platform: stores data objects (new ones and new entry rows get ids).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {

	private SaveServiceHelper() {
	}

	/** Saves each object under its type's entity; returns them, with their ids. */
	public static Object[] save(DynamicObject[] dataEntities) {
		for (DynamicObject object : dataEntities) {
			Store.current().save(object.getDataEntityType().getName(), object);
		}
		return dataEntities;
	}
}
