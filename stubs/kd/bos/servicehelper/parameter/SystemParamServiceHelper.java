// Stand-in for the host platform: the system parameters of an application, kept as records of bos_sysparameter
// (app, paramkey, paramvalue) in the store.
package kd.bos.servicehelper.parameter;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class SystemParamServiceHelper {

	private SystemParamServiceHelper() {
	}

	/** The parameter's value as text, or null when it is not set. */
	public static String getParameter(String appId, String key) {
		QFilter filter = new QFilter("app", "=", appId);
		filter.and("paramkey", "=", key);
		List<DynamicObject> found = Store.current().query("bos_sysparameter", filter);
		return found.isEmpty() ? null : found.get(0).getString("paramvalue");
	}
}
