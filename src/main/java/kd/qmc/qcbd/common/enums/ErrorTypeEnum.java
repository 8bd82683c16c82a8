package kd.qmc.qcbd.common.enums;

/**
 * 提示信息的类型
 */
public enum ErrorTypeEnum {
    /** 请选择质检组织 */
    Msg_MustZJOrg,
    /** 请选择业务类型 */
    Msg_MustBizType
}
