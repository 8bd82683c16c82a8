package kd.qmc.qcbd.common.model.joininspect;

/**
 * 检验单与其联合检验单的实体标识及分录标识
 */
public class JoinInspectEntityModel {

    private final String inspectBill;
    private final String joinInspectBill;
    private final String matEntryKey;
    private final String projEntryKey;

    public JoinInspectEntityModel(String inspectBill, String joinInspectBill, String matEntryKey, String projEntryKey) {
        this.inspectBill = inspectBill;
        this.joinInspectBill = joinInspectBill;
        this.matEntryKey = matEntryKey;
        this.projEntryKey = projEntryKey;
    }

    public String getInspectBill() {
        return inspectBill;
    }

    public String getJoinInspectBill() {
        return joinInspectBill;
    }

    public String getMatEntryKey() {
        return matEntryKey;
    }

    public String getProjEntryKey() {
        return projEntryKey;
    }
}
