/*
 * Immutable pair of a row's quantity and base-unit quantity.
 * BillEntryRowOpUtil.getRowIndexQtyMapping produces one for each row of a split.
 */
package kd.qmc.qcbd.common.model;

import java.math.BigDecimal;

/**
 * 分录行的数量与基本数量
 */
public class BillEntryQtyModel {

    private final BigDecimal qty;
    private final BigDecimal baseQty;

    public BillEntryQtyModel(BigDecimal qty, BigDecimal baseQty) {
        this.qty = qty;
        this.baseQty = baseQty;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public BigDecimal getBaseQty() {
        return baseQty;
    }
}
