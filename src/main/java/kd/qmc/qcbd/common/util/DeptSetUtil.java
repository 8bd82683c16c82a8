/*
 * Fills a department field from the business org. getUserDept finds the administrative orgs linked
 * to the org and returns the first department in the current user's entries that is among them.
 * Both changeBizOrg overloads write that result, null included, into the header field or an entry
 * cell.
 */
package kd.qmc.qcbd.common.util;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.qmc.qcbd.common.platform.org.PlatformOrgUnitServiceHelper;

/**
 * 部门字段随业务组织设置
 */
public class DeptSetUtil {

    /**
     * 表头部门：当前用户在该组织所委托的行政组织中的部门，组织为空或没有时清空
     */
    public static void changeBizOrg(IDataModel model, Object org, String deptKey) {
        model.setValue(deptKey, getUserDept(org));
    }

    /**
     * 分录行部门，同上
     */
    public static void changeBizOrg(IDataModel model, Object org, String deptKey, int rowIndex) {
        model.setValue(deptKey, getUserDept(org), rowIndex);
    }

    private static Object getUserDept(Object org) {
        // Anything but a loaded record, null included, clears the field.
        if (!(org instanceof DynamicObject)) {
            return null;
        }
        List<Long> deptIds = PlatformOrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
                OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), ((DynamicObject) org).getLong("id"), false);
        DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
        if (user == null) {
            return null;
        }
        for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
            DynamicObject dept = row.getDynamicObject("dpt");
            // The first matching entry wins, in the user's entry order.
            if (dept != null && deptIds.contains(dept.getLong("id"))) {
                return dept;
            }
        }
        return null;
    }
}
