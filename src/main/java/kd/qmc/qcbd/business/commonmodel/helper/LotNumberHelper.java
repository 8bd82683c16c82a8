/*
 * Controls the lot number field of entry rows. A row's lotnumber is editable only when its
 * material has enablelot set, and locked when the material is empty or not lot-managed.
 * lotnumberEntryGridBind applies this to every row when the grid binds, and lotnumberEnable
 * applies it to one row after its material changes, optionally clearing the lot.
 */
package kd.qmc.qcbd.business.commonmodel.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.EntryGridBindDataEvent;

/**
 * 批号：物料启用批号管理（enablelot）时分录的批号字段可录入，否则锁定
 */
public class LotNumberHelper {

    private static final String LOTNUMBER = "lotnumber";

    /**
     * 物料是否启用批号管理
     */
    public static boolean lotnumberCheck(DynamicObject material) {
        return material != null && material.getBoolean("enablelot");
    }

    /**
     * 分录绑定数据时按各行物料设置批号字段的锁定
     */
    public static void lotnumberEntryGridBind(IDataModel model, IFormView view, EntryGridBindDataEvent e, String entryKey, String materialKey) {
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        for (int i = 0; i < rows.size(); i++) {
            // The grid event argument is not read; the lock is set for every row of the entry from
            // the model's data.
            view.setEnable(lotnumberCheck(rows.get(i).getDynamicObject(materialKey)), i, LOTNUMBER);
        }
    }

    /**
     * 物料变化后设置该行批号字段的锁定；clear 为真时清空不启用批号的物料行的批号
     */
    public static void lotnumberEnable(IDataModel model, IFormView view, DynamicObject material, int rowIndex, Boolean clear) {
        boolean lot = lotnumberCheck(material);
        view.setEnable(lot, rowIndex, LOTNUMBER);
        // Boolean.TRUE.equals treats a null clear as false, so a null flag never clears the lot
        // number.
        if (!lot && Boolean.TRUE.equals(clear)) {
            model.setValue(LOTNUMBER, null, rowIndex);
        }
    }
}
