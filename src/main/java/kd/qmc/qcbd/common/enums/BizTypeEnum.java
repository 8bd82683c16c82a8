package kd.qmc.qcbd.common.enums;

/**
 * Business types of quality inspection; the value is the number of the business-type record (bd_biztype).
 */
public enum BizTypeEnum {
    QCP_001("qcp-001"),
    QCPP_001("qcpp-001"),
    QCPP_003("qcpp-003"),
    QCPP_004("qcpp-004");

    private final String value;

    BizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
