/*
 * Lenient BigDecimal parsing: null or blank input is zero for toBigDecimal and false for
 * stringIsDouble.
 */
package kd.qmc.qcbd.common.util;

import java.math.BigDecimal;

/**
 * 数值转换
 */
public class BigDecimalUtil {

    /**
     * 转为 BigDecimal：空值或空文本为 0
     */
    public static BigDecimal toBigDecimal(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        // A BigDecimal is returned as it is. Other values are parsed from their trimmed text,
        // which throws NumberFormatException for text such as "abc".
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    /**
     * 文本是否为数值；空值或空文本为 false
     */
    public static boolean stringIsDouble(String value) {
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        try {
            // Accepts any text that BigDecimal parses, such as "1e3", not only plain decimals.
            new BigDecimal(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
