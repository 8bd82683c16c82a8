/*
 * Wraps the platform organization service's lookup of organizations delegated by function view.
 */
package kd.qmc.qcbd.common.platform.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 平台组织服务的封装
 */
public class PlatformOrgUnitServiceHelper {

    /**
     * 组织按职能（视图）委托的组织，includeSelf 时含自身（须有该职能）；没有时为空列表
     */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
        List<Long> orgIds = OrgUnitServiceHelper.getAllToOrg(fromViewType, toViewType, orgId, includeSelf);
        // A null result from the platform becomes a new empty ArrayList, so callers can iterate
        // without checking.
        return orgIds == null ? new ArrayList<>() : orgIds;
    }
}
