/*
 * Copies five setup row values into the configured fields of the given row, in this order:
 * inspectorg, inspectuser, inspectstd, samplepro and wstrspro. Each value is written with setValue
 * on the view's model.
 */
package kd.qmc.qcbd.business.commonmodel.inspectpro.voluation.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.qmc.qcbd.business.commonmodel.inspectpro.InspectDealArgs;
import kd.qmc.qcbd.business.commonmodel.inspectpro.voluation.IInspectProVoluation;
import kd.qmc.qcbd.business.commonmodel.inspectpro.voluation.InspproVoluationKeyModel;

/**
 * 检验单：匹配到的检验方案设置行的检验部门、检验员、检验标准、抽样方案与宽严规则写入物料行
 */
public class InspectProVoluationInspect implements IInspectProVoluation {

    @Override
    public void voluation(InspectDealArgs args, int rowIndex, DynamicObject setupRow) {
        IDataModel model = args.getView().getModel();
        InspproVoluationKeyModel keyModel = args.getVoluationKeyModel();
        setIfPresent(model, keyModel.getInspectDeptKey(), setupRow.get("inspectorg"), rowIndex);
        setIfPresent(model, keyModel.getInspectUserKey(), setupRow.get("inspectuser"), rowIndex);
        setIfPresent(model, keyModel.getInspectStdKey(), setupRow.get("inspectstd"), rowIndex);
        setIfPresent(model, keyModel.getInspectSampKey(), setupRow.get("samplepro"), rowIndex);
        setIfPresent(model, keyModel.getInspectWsKey(), setupRow.get("wstrspro"), rowIndex);
    }

    /**
     * With no draw check, existing values are overwritten; only a null key or a null value skips a
     * field.
     */
    private static void setIfPresent(IDataModel model, String key, Object value, int rowIndex) {
        if (key != null && value != null) {
            model.setValue(key, value, rowIndex);
        }
    }
}
