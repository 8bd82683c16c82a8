package kd.qmc.qcbd.business.commonmodel.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.qmc.qcbd.common.model.InspectProjModel;

/**
 * Builds inspection-item rows from the rows of an inspection standard (qcbd_inspectionstd, entry entryentity).
 */
public class InspectStdHelper {

    /** Item fields a standard row and an item row share under the same key. */
    private static final String[] ITEM_FIELDS = {"checkitems", "normtype", "specvalue", "topvalue", "downvalue",
        "isjoininspect"};

    /**
     * Appends one item row to projEntrys for each row of the standard; no standard adds nothing.
     */
    public static void setProjEntryByStd(DynamicObject inspectStd, DynamicObjectCollection projEntrys,
        InspectProjModel projModel, boolean flag) {
        if (inspectStd == null) {
            return;
        }
        for (DynamicObject stdEntry : inspectStd.getDynamicObjectCollection("entryentity")) {
            setRow(projModel, stdEntry, projEntrys.addNew(), projEntrys.size() - 1);
        }
    }

    /**
     * Copies one standard row onto the item row at index: the shared item fields, the unit into the model's unit
     * field, the standard row id into stdentryid and the 1-based seq.
     */
    public static void setRow(InspectProjModel projModel, DynamicObject stdEntry, DynamicObject projEntry, int index) {
        for (String field : ITEM_FIELDS) {
            projEntry.set(field, stdEntry.get(field));
        }
        projEntry.set(projModel.getUnitField(), stdEntry.get("unit"));
        projEntry.set("stdentryid", stdEntry.getPkValue());
        projEntry.set("seq", index + 1);
    }
}
