/*
 * Maps the two display modes of an inspection bill's material row to their drop-down values "1"
 * and "2".
 */
package kd.qmc.qcbd.common.enums;

/**
 * 检验单物料行的显示类型：取值为 showtype / showtypeview 的下拉值
 */
public enum ShowTypeEnum {

    /** 按项目 */
    ByProject("1"),
    /** 按样本 */
    ByExample("2");

    private final String value;

    ShowTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
