/*
 * Pairs a platform ErrorCode, built from a code and a message, with a display level.
 * QmcErrorCodeUtils.showMessge uses the level to choose the kind of notification.
 */
package kd.qmc.qcbd.common.errorcode;

import kd.bos.exception.ErrorCode;

/**
 * 提示信息：编码、内容与级别（4 为成功提示，其余为错误提示）
 */
public class QmcErrorCode {

    private final ErrorCode errorCode;

    private final int level;

    public QmcErrorCode(String code, String message, int level) {
        this.errorCode = new ErrorCode(code, message);
        this.level = level;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public int getLevel() {
        return level;
    }
}
