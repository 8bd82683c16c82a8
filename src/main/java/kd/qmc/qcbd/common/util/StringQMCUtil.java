package kd.qmc.qcbd.common.util;

/**
 * Tests on texts.
 */
public class StringQMCUtil {

    /**
     * Whether the value equals one of the candidates (case-sensitive); false for a null value.
     */
    public static boolean inside(String value, String... candidates) {
        if (value == null) {
            return false;
        }
        for (String candidate : candidates) {
            if (value.equals(candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The page-cache key of an entry's value: prefix + "_" + key + "_".
     */
    public static String getCaheKey(String prefix, String key) {
        return prefix + "_" + key + "_";
    }
}
