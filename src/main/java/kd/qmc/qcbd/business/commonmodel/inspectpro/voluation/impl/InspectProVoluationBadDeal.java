/*
 * Writes the setup row's inspectorg and inspectuser values to the department and user keys.
 * setValue is called without a row index, so rowIndex is ignored, and when several rows match in
 * one pass, the last row written wins.
 */
package kd.qmc.qcbd.business.commonmodel.inspectpro.voluation.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.qmc.qcbd.business.commonmodel.inspectpro.InspectDealArgs;
import kd.qmc.qcbd.business.commonmodel.inspectpro.voluation.IInspectProVoluation;
import kd.qmc.qcbd.business.commonmodel.inspectpro.voluation.InspproVoluationKeyModel;

/**
 * 不良品处置单：匹配到的检验方案的检验部门、检验员写入单头的处置部门与检验员
 */
public class InspectProVoluationBadDeal implements IInspectProVoluation {

    @Override
    public void voluation(InspectDealArgs args, int rowIndex, DynamicObject setupRow) {
        IDataModel model = args.getView().getModel();
        InspproVoluationKeyModel keyModel = args.getVoluationKeyModel();
        setIfPresent(model, keyModel.getInspectDeptKey(), setupRow.get("inspectorg"));
        setIfPresent(model, keyModel.getInspectUserKey(), setupRow.get("inspectuser"));
    }

    /**
     * A null key or value leaves the field unchanged; base data is passed as the object.
     */
    private static void setIfPresent(IDataModel model, String key, Object value) {
        if (key != null && value != null) {
            model.setValue(key, value);
        }
    }
}
