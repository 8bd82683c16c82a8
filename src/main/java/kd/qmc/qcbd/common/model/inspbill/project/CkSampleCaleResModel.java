/*
 * Result of a sampling calculation: the scheme used, the matched lot-range row, the sample size,
 * the final quantity to inspect, and the accept and reject numbers. The four quantities start at
 * zero and the two objects at null. Any value left unset therefore reads as zero or null.
 */
package kd.qmc.qcbd.common.model.inspbill.project;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 抽样计算的结果：所用抽样方案、命中的批量区间行、样本量、最终抽样数量与接收数（Ac）、拒收数（Re）
 */
public class CkSampleCaleResModel {

    private DynamicObject sampleSchemObj;
    private DynamicObject acceptyObj;
    private BigDecimal sampleSize = BigDecimal.ZERO;
    /**
     * The final quantity to draw, kept apart from the sample size of the matched row.
     */
    private BigDecimal rinsQty = BigDecimal.ZERO;
    /**
     * The lot is accepted with at most acceptyQty defects and rejected at rejQty or more, taken
     * from the matched row.
     */
    private BigDecimal acceptyQty = BigDecimal.ZERO;
    private BigDecimal rejQty = BigDecimal.ZERO;

    public DynamicObject getSampleSchemObj() {
        return sampleSchemObj;
    }

    public void setSampleSchemObj(DynamicObject sampleSchemObj) {
        this.sampleSchemObj = sampleSchemObj;
    }

    /** 命中的批量区间行（抽样方案分录 receiveinfoentity），未命中时为 null */
    public DynamicObject getAcceptyObj() {
        return acceptyObj;
    }

    public void setAcceptyObj(DynamicObject acceptyObj) {
        this.acceptyObj = acceptyObj;
    }

    public BigDecimal getSampleSize() {
        return sampleSize;
    }

    public void setSampleSize(BigDecimal sampleSize) {
        this.sampleSize = sampleSize;
    }

    public BigDecimal getRinsQty() {
        return rinsQty;
    }

    public void setRinsQty(BigDecimal rinsQty) {
        this.rinsQty = rinsQty;
    }

    public BigDecimal getAcceptyQty() {
        return acceptyQty;
    }

    public void setAcceptyQty(BigDecimal acceptyQty) {
        this.acceptyQty = acceptyQty;
    }

    public BigDecimal getRejQty() {
        return rejQty;
    }

    public void setRejQty(BigDecimal rejQty) {
        this.rejQty = rejQty;
    }
}
