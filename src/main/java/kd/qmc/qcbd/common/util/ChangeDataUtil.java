package kd.qmc.qcbd.common.util;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;

/**
 * Compares the old and new value of a field change.
 */
public class ChangeDataUtil {

    /**
     * Whether the value really changed: null and "" are the same, data objects compare by primary key and
     * decimals by value.
     */
    public static boolean valueCheck(Object newValue, Object oldValue) {
        Object newKey = key(newValue);
        Object oldKey = key(oldValue);
        if (newKey instanceof BigDecimal && oldKey instanceof BigDecimal) {
            return ((BigDecimal) newKey).compareTo((BigDecimal) oldKey) != 0;
        }
        return !Objects.equals(newKey, oldKey);
    }

    private static Object key(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return "".equals(value) ? null : value;
    }

    /**
     * Whether the change really changed the value, as valueCheck compares them.
     */
    public static boolean isRealChanged(ChangeData changeData) {
        return valueCheck(changeData.getNewValue(), changeData.getOldValue());
    }
}
