/*
 * Gives inspection-plan bills the same business-type change handling as application bills by
 * delegating to BizTypeHelper.
 */
package kd.qmc.qcbd.common.constant.inspectplan;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.qmc.qcbd.business.commonmodel.helper.BizTypeHelper;

/**
 * 检验计划类单据（库存请检单）
 */
public class InspectPlanConst {

    /**
     * 业务类型变更：记下原业务类型（页面缓存 biztypetmp），询问是否清空分录（回调标识 biztypeChange），同申请类单据
     */
    public static void biztypeChange(Object oldBizType, AbstractFormPlugin plugin) {
        BizTypeHelper.biztypeChange(oldBizType, plugin);
    }
}
