/*
 * Clears the platform's business-changed flag on chosen fields so that the close-form check for
 * modified data ignores them. The ignore map's keys are field names, or field_id for base data,
 * and only whether a key is present matters. The head, entry and single-change helpers all end in
 * setIngoreField.
 */
package kd.qmc.qcbd.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;

/**
 * 关闭界面时的“数据已修改”判断：不计入的字段（键可为“字段_id”形式）
 */
public class BizChangeWinUtil {

    /**
     * 单头字段的修改不计入
     */
    public static void setIngoreHeadFields(IDataModel model, Map<String, Integer> ingoreFields) {
        for (String key : ingoreFields.keySet()) {
            setIngoreField(key, model.getDataEntity(), ingoreFields);
        }
    }

    /**
     * 数据对象上该字段的修改不计入
     */
    public static void setIngoreField(String key, DynamicObject dataEntity, Map<String, Integer> ingoreFields) {
        // A key that is not in the map, or a missing data object, leaves the flags untouched.
        if (dataEntity == null || !ingoreFields.containsKey(key)) {
            return;
        }
        IDataEntityProperty property = dataEntity.getDataEntityType().getProperty(key);
        // A field_id key that is not itself a property is resolved to the field, for example
        // material_id to material.
        if (property == null && key.endsWith("_id")) {
            property = dataEntity.getDataEntityType().getProperty(key.substring(0, key.length() - 3));
        }
        // Keys that match no property are skipped without an error.
        if (property != null) {
            dataEntity.getDataEntityState().setBizChanged(property.getOrdinal(), false);
        }
    }

    /**
     * 分录各行该些字段的修改不计入
     */
    public static void setIngoreEntryFields(IDataModel model, String entryKey, Map<String, Integer> ingoreFields) {
        // Every row of the entry is processed with every ignore key.
        for (DynamicObject row : model.getEntryEntity(entryKey)) {
            for (String key : ingoreFields.keySet()) {
                setIngoreField(key, row, ingoreFields);
            }
        }
    }

    /**
     * 变化的字段（或 字段_id）不计入时，该行（或单头）上这次修改不计入
     */
    public static void dealEntryBizChange(ChangeData changeData, String propName, Map<String, Integer> ingoreFields) {
        // The changed property name is tried first, then the name with _id appended. If neither is
        // in the map, setIngoreField does nothing.
        String key = ingoreFields.containsKey(propName) ? propName : propName + "_id";
        setIngoreField(key, changeData.getDataEntity(), ingoreFields);
    }
}
