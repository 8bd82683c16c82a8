// Stand-in for the host platform: base-data control. A base-data record belongs to the org that created it
// (createorg); the orgs see the records they created.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

	/** The filter of the entity's records the orgs may use. */
	public static QFilter getBaseDataFilter(String entityId, List<Long> orgIds, boolean includeDisabled) {
		QFilter filter = new QFilter("createorg", "in", orgIds);
		if (!includeDisabled) {
			filter.and(new QFilter("enable", "=", true));
		}
		return filter;
	}
}
