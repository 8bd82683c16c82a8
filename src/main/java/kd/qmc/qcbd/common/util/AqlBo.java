/*
 * Holds one row of a sampling plan: lot range, sample size code, sample size, and accept and
 * reject numbers. All values are fixed at construction.
 */
package kd.qmc.qcbd.common.util;

import java.math.BigDecimal;

/**
 * 抽样方案的一行抽样计划：批量范围（截止值为空表示不封顶）、样本量字码、样本量、接收数与拒收数
 */
public class AqlBo {

    private final BigDecimal batchInitialValue;
    private final BigDecimal batchCutOffValue;
    private final String samplingSizeCode;
    private final int samplingSize;
    private final int ac;
    private final int re;

    /**
     * Lot bounds arrive as long values and are stored as BigDecimal. A null cut-off stays null and
     * means the range has no upper limit. For example, new AqlBo(1, 8L, ...) covers lots 1 to 8,
     * while a null second argument leaves the range open at the top.
     */
    public AqlBo(long batchInitialValue, Long batchCutOffValue, String samplingSizeCode, int samplingSize, int ac, int re) {
        this.batchInitialValue = BigDecimal.valueOf(batchInitialValue);
        this.batchCutOffValue = batchCutOffValue == null ? null : BigDecimal.valueOf(batchCutOffValue);
        this.samplingSizeCode = samplingSizeCode;
        this.samplingSize = samplingSize;
        this.ac = ac;
        this.re = re;
    }

    public BigDecimal getBatchInitialValue() {
        return batchInitialValue;
    }

    public BigDecimal getBatchCutOffValue() {
        return batchCutOffValue;
    }

    public String getSamplingSizeCode() {
        return samplingSizeCode;
    }

    public int getSamplingSize() {
        return samplingSize;
    }

    public int getAc() {
        return ac;
    }

    public int getRe() {
        return re;
    }
}
