/*
 * Input to a sampling calculation: the sampling scheme, the lot quantity and the rule for rounding
 * the sample count.
 */
package kd.qmc.qcbd.common.model.inspbill.project;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 抽样计算的入参：抽样方案、批量（送检数量）与样本数取整规则；批量与方案同单位，计量单位不参与计算
 */
public class CkSampleCaleModel {

    private DynamicObject sampeSchemObj;
    private final BigDecimal qty;
    private final String rule;

    public CkSampleCaleModel(DynamicObject sampeSchemObj, BigDecimal qty, DynamicObject unit, String rule) {
        this.sampeSchemObj = sampeSchemObj;
        // A null quantity is stored as zero, so getQty never returns null.
        this.qty = qty == null ? BigDecimal.ZERO : qty;
        this.rule = rule;
    }

    public DynamicObject getSampeSchemObj() {
        return sampeSchemObj;
    }

    public void setSampeSchemObj(DynamicObject sampeSchemObj) {
        this.sampeSchemObj = sampeSchemObj;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public String getRule() {
        return rule;
    }
}
