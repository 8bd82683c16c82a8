/*
 * Reads system parameters of the qcbd app, optionally one key inside a JSON object value.
 */
package kd.qmc.qcbd.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 质量管理（qcbd）的系统参数
 */
public class ParameterUtil {

    private static final String QMC_APP = "qcbd";

    /**
     * 系统参数 paramKey 的值；其值为按键取值的 JSON 对象时取其中 subKey 的值。未设为 null
     */
    public static String getQmcSystemProp(String paramKey, String subKey) {
        String value = SystemParamServiceHelper.getParameter(QMC_APP, paramKey);
        if (value == null || subKey == null) {
            return value;
        }
        // Only a JSON object can yield a subKey value; an array or scalar gives null.
        Object json = JSON.parse(value);
        return json instanceof JSONObject ? ((JSONObject) json).getString(subKey) : null;
    }
}
