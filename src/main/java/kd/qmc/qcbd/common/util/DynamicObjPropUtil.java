package kd.qmc.qcbd.common.util;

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
}
