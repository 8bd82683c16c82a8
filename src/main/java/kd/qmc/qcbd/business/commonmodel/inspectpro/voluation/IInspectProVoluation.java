/*
 * Declares the single callback that writes chosen values of a matched setup row into one bill row.
 */
package kd.qmc.qcbd.business.commonmodel.inspectpro.voluation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.qmc.qcbd.business.commonmodel.inspectpro.InspectDealArgs;

/**
 * 检验方案赋值：把匹配到的检验方案设置行的结果写入各单据
 */
public interface IInspectProVoluation {

    void voluation(InspectDealArgs args, int rowIndex, DynamicObject setupRow);
}
