package kd.qmc.qcbd.common.util;

import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The orgs a user may work in.
 */
public class OrgUnitUtil {

    /** The permission item of viewing records. */
    private static final String PERMITEM_VIEW = "view";

    /**
     * Whether the user has the view permission of the entity of the app in every org.
     */
    public static boolean getHasAllOrgPer(long userId, String appId, String entityNumber) {
        return PermissionServiceHelper.getAllPermOrgs(userId, appId, entityNumber, PERMITEM_VIEW).hasAllOrgPerm();
    }

    /**
     * The orgs where the user has the view permission of the entity of the app; null when it has it in every org.
     */
    public static List<Long> getHasPerOrg(long userId, String appId, String entityNumber) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityNumber, PERMITEM_VIEW);
        return result.hasAllOrgPerm() ? null : result.getHasPermOrgs();
    }
}
