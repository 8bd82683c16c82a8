/*
 * Writes the setup row's standard, its inspectorg value (into the department field) and its
 * inspection user into the given row of the view's model. Each write goes through setIfPresent,
 * which skips a missing key or value and, while a draw is in progress, keeps a value already on
 * the row.
 */
package kd.qmc.qcbd.business.commonmodel.inspectpro.voluation.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.qmc.qcbd.business.commonmodel.inspectpro.InspectDealArgs;
import kd.qmc.qcbd.business.commonmodel.inspectpro.voluation.IInspectProVoluation;
import kd.qmc.qcbd.business.commonmodel.inspectpro.voluation.InspproVoluationKeyModel;

/**
 * 检验申请单：匹配到的检验方案的检验标准、检验部门、检验员写入物料行；刚选单生成的行保留来源带来的值
 */
public class InspectProVoluationApply implements IInspectProVoluation {

    @Override
    public void voluation(InspectDealArgs args, int rowIndex, DynamicObject setupRow) {
        IDataModel model = args.getView().getModel();
        InspproVoluationKeyModel keyModel = args.getVoluationKeyModel();
        setIfPresent(args, model, keyModel.getInspectStdKey(), setupRow.get("inspectstd"), rowIndex);
        setIfPresent(args, model, keyModel.getInspectDeptKey(), setupRow.get("inspectorg"), rowIndex);
        setIfPresent(args, model, keyModel.getInspectUserKey(), setupRow.get("inspectuser"), rowIndex);
    }

    private static void setIfPresent(InspectDealArgs args, IDataModel model, String key, Object value, int rowIndex) {
        // && binds tighter than ||, so the existing-value check applies only during a draw; e.g. a
        // drawn row with a department keeps it, while a normal match overwrites it.
        if (key == null || value == null || args.isDrawNow() && model.getValue(key, rowIndex) != null) {
            return;
        }
        // Base data is written by its primary key rather than as the object.
        model.setValue(key, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value, rowIndex);
    }
}
