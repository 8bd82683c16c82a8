package kd.qmc.qcbd.business.custom.ext;

import kd.qmc.qcbd.common.constant.inspect.JoinInspUpdateMeasureArgs;

/**
 * 联检通知单更新实测值的扩展点（QMC_QCBD_JOININSP_UPDATE_MEASUREVAL）
 */
public interface IJoinInspAfterUpdateMeasureVal {

    /**
     * 构建联检通知单检验项目列表参数之前
     */
    default void beforeBuildListShowParameter(JoinInspUpdateMeasureArgs args) {
    }

    /**
     * 构建联检通知单检验项目列表参数之后、打开列表之前
     */
    default void afterBuildListShowParameter(JoinInspUpdateMeasureArgs args) {
    }

    /**
     * 取得所选检验项目及其实测值之后
     */
    default void afterSelectData(JoinInspUpdateMeasureArgs args) {
    }

    /**
     * 把实测值写入（或按 clear 清空）当前单据
     */
    default void afterUpdateView(JoinInspUpdateMeasureArgs args) {
    }
}
