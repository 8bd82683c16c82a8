package kd.qmc.qcbd.common.enums;

/**
 * 检验申请单的下拉值
 */
public class InspectApplyEnum {

    /**
     * 联检状态：P 待联检，B 联检中，C 联检完成
     */
    public enum JOININSPECTSTATUS_ENUM {
        P, B, C
    }

    /**
     * 物料行检验状态：A 待检验，B 检验中，C 检验完成
     */
    public enum INSPECTSTATUS_ENUM {
        A, B, C
    }
}
