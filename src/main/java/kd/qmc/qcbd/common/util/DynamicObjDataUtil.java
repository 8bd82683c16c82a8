package kd.qmc.qcbd.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Null-safe readers of a form's data model.
 */
public class DynamicObjDataUtil {

    /**
     * The value of a header field as text, or null when empty.
     */
    public static String getDataModelStringData(IDataModel model, String key) {
        Object value = model.getValue(key);
        return value == null ? null : value.toString();
    }

    /**
     * The value of an entry field on the given row as text; "" when the cell is empty.
     */
    public static String getDataModelStringData(IDataModel model, String key, int row) {
        Object value = model.getValue(key, row);
        return value == null ? "" : value.toString();
    }

    /**
     * The value of an entry field on the given row as a Long; 0 when the cell is empty or there is no such row.
     */
    public static Long getDataModelLongData(IDataModel model, String key, int row) {
        return BigDecimalUtil.toBigDecimal(model.getValue(key, row)).longValue();
    }

    /**
     * The value of an entry field on the given row as an int; 0 when the cell is empty.
     */
    public static int getDataModelIntegerData(IDataModel model, String key, int row) {
        return BigDecimalUtil.toBigDecimal(model.getValue(key, row)).intValue();
    }

    /**
     * The value of a boolean header field; false when empty.
     */
    public static boolean getDataModelBooleanData(IDataModel model, String key) {
        Object value = model.getValue(key);
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * The record of a base-data header field, or null when empty.
     */
    public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String key) {
        Object value = model.getValue(key);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /**
     * The value of an entry field on the given row as a data object; null when empty or not an object.
     */
    public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String key, int row) {
        Object value = model.getValue(key, row);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /**
     * The value of a decimal field (a header field, or an entry field on the entry's current row); 0 when empty.
     */
    public static BigDecimal getDataModelBigDecimalData(IDataModel model, String key) {
        return BigDecimalUtil.toBigDecimal(model.getValue(key));
    }

    /**
     * The value of an entry field on the given row as a decimal; 0 when empty or there is no such row.
     */
    public static BigDecimal getDataModelBigDecimalData(IDataModel model, String key, int row) {
        return BigDecimalUtil.toBigDecimal(model.getValue(key, row));
    }

    /**
     * The primary key of a data object as a Long; null for no object or no key.
     */
    public static Long getDynamicObjectPK(DynamicObject object) {
        Object pk = object == null ? null : object.getPkValue();
        return pk == null ? null : Long.valueOf(pk.toString());
    }

    /**
     * A decimal property of a data object; 0 for no object or an empty value.
     */
    public static BigDecimal getDynamicObjectBigDecimalData(DynamicObject object, String key) {
        return object == null ? BigDecimal.ZERO : BigDecimalUtil.toBigDecimal(object.get(key));
    }

    /**
     * A property of a data object as text; "" for no object or an empty value.
     */
    public static String getDynamicObjectStringData(DynamicObject object, String key) {
        Object value = object == null ? null : object.get(key);
        return value == null ? "" : value.toString();
    }

    /**
     * The live rows of a multi-base-data field; the field gets an empty collection when it has none.
     */
    public static DynamicObjectCollection getDataModelDynamicObjectCollectionData(IDataModel model, String key) {
        Object value = model.getValue(key);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        return model.getDataEntity().getDynamicObjectCollection(key);
    }

    /**
     * A field of a data object as a Long (a reference by its key), or null when empty.
     */
    public static Long getDynamicObjectLongData(DynamicObject object, String key) {
        Object value = object == null ? null : object.get(key);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null || value.toString().isEmpty() ? null : Long.valueOf(value.toString());
    }
}
