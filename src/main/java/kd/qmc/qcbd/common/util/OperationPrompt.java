/*
 * Turns an operation result into one prompt text: all validation error messages joined by the
 * full-width semicolon, or the result's own message when there are none.
 */
package kd.qmc.qcbd.common.util;

import java.util.stream.Collectors;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 操作结果的提示
 */
public class OperationPrompt {

    /**
     * 操作结果的校验错误信息，以“；”连接；没有校验错误时为结果的信息
     */
    public static String getErrorMessageStr(OperationResult result) {
        if (result.getAllErrorInfo().isEmpty()) {
            return result.getMessage();
        }
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("；"));
    }
}
