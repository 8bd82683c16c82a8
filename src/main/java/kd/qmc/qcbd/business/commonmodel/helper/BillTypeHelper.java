/*
 * Fills the form's biztype from the chosen bill type. It copies the biztype of the first entry row
 * flagged isdefault without firing a property change. If there is no bill type or no flagged row,
 * biztype keeps its value.
 */
package kd.qmc.qcbd.business.commonmodel.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.qmc.qcbd.common.util.ControlUtil;

/**
 * 单据类型：带出单据类型的默认业务类型
 */
public class BillTypeHelper {

    /**
     * 按当前单据类型设置默认业务类型（单据类型分录中标记为默认的行），不触发业务类型的值更新事件
     */
    public static void billTypeChange(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject billType = (DynamicObject) model.getValue("billtype");
        if (billType == null) {
            return;
        }
        for (DynamicObject row : billType.getDynamicObjectCollection("entryentity")) {
            if (row.getBoolean("isdefault")) {
                ControlUtil.setValueWithoutPropchange(model, view, "biztype", row.getDynamicObject("biztype"));
                // Returning at the first flagged row means any later row also flagged isdefault is
                // ignored.
                return;
            }
        }
    }
}
