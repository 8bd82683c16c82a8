package kd.qmc.qcbd.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Readers of entity properties.
 */
public class DynamicObjPropUtil {

    /**
     * The caption of a property: its display name in the current language, or its name when it has none (as the
     * primary key "id" and the "<basedata>_id" companions). Never null.
     */
    public static String getPropCap(IDataEntityProperty prop) {
        LocaleString displayName = prop.getDisplayName();
        String caption = displayName == null ? null : displayName.getLocaleValue();
        return caption == null || caption.isEmpty() ? prop.getName() : caption;
    }

    /**
     * Whether the bill (or entry row) was just made by a draw or push and not saved yet: not read from the
     * database, and it (or one of its rows) names a source bill in srcbillentity.
     */
    public static boolean isFirstDrawByDyo(DynamicObject dataEntity) {
        if (dataEntity == null || dataEntity.getDataEntityState().getFromDatabase()) {
            return false;
        }
        if (dataEntity.getDataEntityType().getProperty("srcbillentity") != null) {
            String srcBillEntity = dataEntity.getString("srcbillentity");
            return srcBillEntity != null && !srcBillEntity.isEmpty();
        }
        for (Object value : dataEntity.getDataStorage().values()) {
            if (value instanceof DynamicObjectCollection
                    && ((DynamicObjectCollection) value).stream().anyMatch(DynamicObjPropUtil::isFirstDrawByDyo)) {
                return true;
            }
        }
        return false;
    }
}
