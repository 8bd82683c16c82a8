/*
 * Maps each sampling scheme type to its samplingtype drop-down value, from "1" for GB 2828 to "7"
 * for custom inspection.
 */
package kd.qmc.qcbd.common.enums;

/**
 * 抽样方案类型：取值为抽样方案 samplingtype 的下拉值
 */
public enum SamplingTypeEnum {

    GB_2828("1"),
    ZERO_AQL("2"),
    PERCENTAGE("3"),
    FIXED_QUANTITY("4"),
    CUSTOM("5"),
    FULL_INSPECTION("6"),
    CUSTOM_INSPECTION("7");

    private final String value;

    SamplingTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
