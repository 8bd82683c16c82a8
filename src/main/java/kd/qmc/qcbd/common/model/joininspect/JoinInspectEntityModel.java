/*
 * Pairs the key of the joint-inspection bill that belongs to an inspection bill with the key of
 * that bill's inspection-item entry. Both are fixed at construction.
 */
package kd.qmc.qcbd.common.model.joininspect;

/**
 * 检验单对应的联合检验单及其检验项目分录标识
 */
public class JoinInspectEntityModel {

    private final String joinInspectBill;
    private final String projEntryKey;

    public JoinInspectEntityModel(String joinInspectBill, String projEntryKey) {
        this.joinInspectBill = joinInspectBill;
        this.projEntryKey = projEntryKey;
    }

    public String getJoinInspectBill() {
        return joinInspectBill;
    }

    public String getProjEntryKey() {
        return projEntryKey;
    }
}
