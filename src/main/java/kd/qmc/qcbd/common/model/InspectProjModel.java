package kd.qmc.qcbd.common.model;

/**
 * The field keys of the inspection-item rows that InspectStdHelper fills from an inspection standard.
 */
public class InspectProjModel {

    private final boolean inspectBill;

    private String unitField;

    /**
     * @param inspectBill whether the rows belong to an inspection bill (false for base data and applications)
     */
    public InspectProjModel(boolean inspectBill) {
        this.inspectBill = inspectBill;
        this.unitField = inspectBill ? "inspecunitid" : "unit";
    }

    /**
     * The item field of the rows: inspectionitem on an inspection (or joint-inspection) bill, else checkitems.
     */
    public String getItemField() {
        return inspectBill ? "inspectionitem" : "checkitems";
    }

    public String getUnitField() {
        return unitField;
    }

    public void setUnitField(String unitField) {
        this.unitField = unitField;
    }
}
