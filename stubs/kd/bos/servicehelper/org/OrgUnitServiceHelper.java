// Stand-in for the host platform: the organisation service. An org (bos_org) delegates functions to other orgs in
// its entry rows "delegations" (viewtype: the function, e.g. "06" quality, "01" administrative; toorg: the id of
// the org, or of the department, bos_adminorg); "orgfunctions" lists the functions the org holds itself ("06").
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class OrgUnitServiceHelper {

	/** The orgs the org delegates function toViewType to (itself first when includeSelf and it holds it). */
	public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
		List<Long> orgIds = new ArrayList<>();
		DynamicObject org = orgId == null ? null : Store.current().load("bos_org", orgId);
		if (org == null) {
			return orgIds;
		}
		String functions = org.getString("orgfunctions");
		if (includeSelf && functions != null && Arrays.asList(functions.split(",")).contains(toViewType)) {
			orgIds.add(orgId);
		}
		for (DynamicObject row : org.getDynamicObjectCollection("delegations")) {
			Long toOrgId = row.get("toorg") == null ? null : row.getLong("toorg");
			if (toViewType.equals(row.getString("viewtype")) && toOrgId != null && !orgIds.contains(toOrgId)) {
				orgIds.add(toOrgId);
			}
		}
		return orgIds;
	}

	/** The administrative departments (viewtype "01") the orgs delegate to, each org itself too when includeSelf
	 * and it is administrative itself. */
	public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean includeSelf) {
		List<Long> deptIds = new ArrayList<>();
		for (Long orgId : orgIds) {
			getAllToOrg("", "01", orgId, includeSelf).stream().filter(id -> !deptIds.contains(id)).forEach(deptIds::add);
		}
		return deptIds;
	}
}
