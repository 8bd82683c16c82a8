// Stand-in for the host platform: permissions, from the store. A record of perm_userorg grants a user (user) the
// permissions in an org (org); a user granted in every org of bos_org has all orgs.
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

	/** The orgs where the user has the permission item for the entity of the app. */
	public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
		List<Long> orgIds = Store.current().query("perm_userorg", new QFilter("user", "=", userId)).stream()
				.map(grant -> grant.getLong("org")).distinct().collect(Collectors.toList());
		boolean all = Store.current().query("bos_org").stream().map(DynamicObject::getPkValue)
				.allMatch(orgId -> orgIds.contains(Long.valueOf(orgId.toString())));
		return new HasPermOrgResult(all && !orgIds.isEmpty(), orgIds);
	}
}
