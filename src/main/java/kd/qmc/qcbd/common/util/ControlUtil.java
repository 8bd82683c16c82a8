package kd.qmc.qcbd.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 界面控制的通用方法
 */
public class ControlUtil {

    /**
     * 单位F7：未选物料时提示并取消；否则限定为物料的基本单位与多计量单位（bd_multimeasureunit）
     */
    public static void unitCheck(BeforeF7SelectEvent e, IFormView view, DynamicObject material) {
        if (material == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择物料。", "ControlUtil_0", "qmc-qcbd-common", new Object[0]));
            e.setCancel(true);
            return;
        }
        List<Object> unitIds = new ArrayList<>();
        for (DynamicObject unit : BusinessDataServiceHelper.load("bd_multimeasureunit", "materialid,measureunitid",
                new QFilter[]{new QFilter("materialid", "=", material.getPkValue())})) {
            if (unit.getDynamicObject("measureunitid") != null) {
                unitIds.add(unit.getDynamicObject("measureunitid").getPkValue());
            }
        }
        DynamicObject baseUnit = material.getDynamicObject("baseunit");
        if (baseUnit != null) {
            unitIds.add(baseUnit.getPkValue());
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("id", "in", unitIds));
    }
}
