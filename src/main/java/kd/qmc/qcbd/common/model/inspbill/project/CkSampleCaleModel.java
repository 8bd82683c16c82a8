package kd.qmc.qcbd.common.model.inspbill.project;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 抽样计算的入参：抽样方案、批量（送检数量）、计量单位与样本数取整规则
 */
public class CkSampleCaleModel {

    private DynamicObject sampeSchemObj;
    private final BigDecimal qty;
    private final DynamicObject unit;
    private final String rule;

    public CkSampleCaleModel(DynamicObject sampeSchemObj, BigDecimal qty, DynamicObject unit, String rule) {
        this.sampeSchemObj = sampeSchemObj;
        this.qty = qty == null ? BigDecimal.ZERO : qty;
        this.unit = unit;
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

    public DynamicObject getUnit() {
        return unit;
    }

    public String getRule() {
        return rule;
    }
}
