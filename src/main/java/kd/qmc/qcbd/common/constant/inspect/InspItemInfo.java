/*
 * Holds one inspection item of a joint-inspection notice with the bill, material row and
 * inspection row it sits on, plus its measured values in sample order. Objects are built with the
 * eight-argument constructor and then only read. The measured-value list starts empty and is
 * filled or replaced through its accessors.
 */
package kd.qmc.qcbd.common.constant.inspect;

import java.math.BigDecimal;
import java.util.LinkedList;

/**
 * 联检通知单检验项目信息：所在单据、物料行、检验行，及其按样本顺序的实测值
 */
public class InspItemInfo {

    private Long inspectionItemId;
    private String inspectionContent;
    private String keyQuality;
    private String normType;
    private Long billId;
    private Long matRowId;
    private Long inspRowid;
    private String uquuid;
    /**
     * Starts as an empty LinkedList, so getMeasureValues returns null only after
     * setMeasureValues(null). The list position is the sample order.
     */
    private LinkedList<MeasureValue> measureValues = new LinkedList<>();

    public InspItemInfo() {
    }

    public InspItemInfo(Long inspectionItemId, String inspectionContent, String keyQuality, String normType, Long billId,
            Long matRowId, Long inspRowid, String uquuid) {
        this.inspectionItemId = inspectionItemId;
        this.inspectionContent = inspectionContent;
        this.keyQuality = keyQuality;
        this.normType = normType;
        this.billId = billId;
        this.matRowId = matRowId;
        this.inspRowid = inspRowid;
        this.uquuid = uquuid;
    }

    public Long getInspectionItemId() {
        return inspectionItemId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getMatRowId() {
        return matRowId;
    }

    public Long getInspRowid() {
        return inspRowid;
    }

    public String getUquuid() {
        return uquuid;
    }

    /**
     * Returns the field itself, so adding to this list changes the item.
     */
    public LinkedList<MeasureValue> getMeasureValues() {
        return measureValues;
    }

    public void setMeasureValues(LinkedList<MeasureValue> measureValues) {
        this.measureValues = measureValues;
    }

    /**
     * 一个样本的实测值：定性结果、定量值与备注
     */
    public static class MeasureValue {

        /**
         * Each sample keeps its qualitative result, quantitative value and comment, all fixed at
         * construction.
         */
        private final String measuredValDeter;
        private final BigDecimal measuredValRat;
        private final String comment;

        public MeasureValue(String measuredValDeter, BigDecimal measuredValRat, String comment) {
            this.measuredValDeter = measuredValDeter;
            this.measuredValRat = measuredValRat;
            this.comment = comment;
        }

        public String getMeasuredValDeter() {
            return measuredValDeter;
        }

        public BigDecimal getMeasuredValRat() {
            return measuredValRat;
        }

        public String getComment() {
            return comment;
        }
    }
}
