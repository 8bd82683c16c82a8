/*
 * Writes only the setup row's inspection standard into the standard field of the given row; a null
 * key or standard leaves the row unchanged, and no other setup field is read.
 */
package kd.qmc.qcbd.business.commonmodel.inspectpro.voluation.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.qmc.qcbd.business.commonmodel.inspectpro.InspectDealArgs;
import kd.qmc.qcbd.business.commonmodel.inspectpro.voluation.IInspectProVoluation;

/**
 * 联检通知单：匹配到的检验方案设置行的检验标准写入物料行
 */
public class InspectProVoluationJoinInspect implements IInspectProVoluation {

    @Override
    public void voluation(InspectDealArgs args, int rowIndex, DynamicObject setupRow) {
        String stdKey = args.getVoluationKeyModel().getInspectStdKey();
        Object std = setupRow.get("inspectstd");
        if (stdKey != null && std != null) {
            args.getView().getModel().setValue(stdKey, std, rowIndex);
        }
    }
}
