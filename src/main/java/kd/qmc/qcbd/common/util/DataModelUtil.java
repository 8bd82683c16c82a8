package kd.qmc.qcbd.common.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * Helpers for the entries and sub-entries of a data model.
 */
public class DataModelUtil {

    /**
     * The live sub-entry rows of the given row of the entry.
     */
    public static DynamicObjectCollection getSubEntry(IDataModel model, String entryKey, String subEntryKey,
        int parentRow) {
        return model.getEntryEntity(entryKey).get(parentRow).getDynamicObjectCollection(subEntryKey);
    }

    /**
     * Deletes every sub-entry row under the given row of the entry and shows the sub-entry again.
     */
    public static void deleteSubEntry(IDataModel model, IFormView view, String entryKey, String subEntryKey,
        int parentRow) {
        DynamicObjectCollection subEntrys = getSubEntry(model, entryKey, subEntryKey, parentRow);
        subEntrys.clear();
        model.updateEntryCache(subEntrys);
        view.updateView(subEntryKey);
    }
}
