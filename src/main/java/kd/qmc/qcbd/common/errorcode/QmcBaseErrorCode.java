/*
 * Builds the localized prompt for each ErrorTypeEnum value as an error-level QmcErrorCode. The
 * code of each prompt is the name of the enum constant.
 */
package kd.qmc.qcbd.common.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.qmc.qcbd.common.enums.ErrorTypeEnum;

/**
 * 各类型的提示信息
 */
public class QmcBaseErrorCode {

    public static QmcErrorCode getErrorInfo(ErrorTypeEnum type) {
        switch (type) {
            case Msg_MustZJOrg:
                return QmcErrorCodeUtils.create(type.name(), ResManager.loadKDString("请选择质检组织。", "QmcBaseErrorCode_0", "qmc-qcbd-common", new Object[0]));
            case Msg_MustBizType:
                return QmcErrorCodeUtils.create(type.name(), ResManager.loadKDString("请选择业务类型。", "QmcBaseErrorCode_1", "qmc-qcbd-common", new Object[0]));
            // Reached only by an enum constant that has no case here, and it throws with that
            // constant's name.
            default:
                throw new IllegalArgumentException(type.name());
        }
    }
}
