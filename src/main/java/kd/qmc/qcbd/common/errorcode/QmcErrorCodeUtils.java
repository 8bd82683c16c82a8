/*
 * Creates QmcErrorCode prompts, with the error level as the default, and shows them on a form view
 * as a success or error notification according to their level.
 */
package kd.qmc.qcbd.common.errorcode;

import kd.bos.form.IFormView;

/**
 * 提示信息的创建与显示
 */
public class QmcErrorCodeUtils {

    /**
     * 成功提示的级别
     */
    public static final int LEVEL_SUCCESS = 4;

    /**
     * 错误提示的级别
     */
    public static final int LEVEL_ERROR = 1;

    private QmcErrorCodeUtils() {
    }

    /**
     * Without a level, the prompt gets LEVEL_ERROR (1).
     */
    public static QmcErrorCode create(String code, String message) {
        return create(code, message, LEVEL_ERROR);
    }

    public static QmcErrorCode create(String code, String message, int level) {
        return new QmcErrorCode(code, message, level);
    }

    /**
     * 级别 4 以成功通知显示，其余以错误通知显示
     */
    public static void showMessge(IFormView view, QmcErrorCode errorCode) {
        // Any level other than 4 shows as an error, including 1 and any unknown value.
        if (errorCode.getLevel() == LEVEL_SUCCESS) {
            view.showSuccessNotification(errorCode.getErrorCode().getMessage());
        } else {
            view.showErrorNotification(errorCode.getErrorCode().getMessage());
        }
    }
}
