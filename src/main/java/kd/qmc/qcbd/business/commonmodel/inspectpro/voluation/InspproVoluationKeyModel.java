/*
 * Mutable holder of the bill field keys read by the matcher and by the voluation classes. Every
 * field starts null. A null target key makes the voluation classes skip that field, and a null org
 * key makes the matcher use the org field.
 */
package kd.qmc.qcbd.business.commonmodel.inspectpro.voluation;

/**
 * 检验方案赋值的单据字段标识
 */
public class InspproVoluationKeyModel {

    /**
     * Name of the entry collection whose rows are matched; inspectProDeal and selectInspectPro
     * index into it, so it must be set before matching.
     */
    private String entryKey;
    /**
     * Header field holding the inspection org used to find usable schemes; null means the org
     * field.
     */
    private String inspectOrgKey;
    /**
     * Target fields for the department, user, standard, sampling scheme and strictness scheme;
     * which of them are written depends on the voluation class.
     */
    private String inspectDeptKey;
    private String inspectUserKey;
    private String inspectStdKey;
    private String inspectSampKey;
    private String inspectWsKey;

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getInspectOrgKey() {
        return inspectOrgKey;
    }

    public void setInspectOrgKey(String inspectOrgKey) {
        this.inspectOrgKey = inspectOrgKey;
    }

    public String getInspectDeptKey() {
        return inspectDeptKey;
    }

    public void setInspectDeptKey(String inspectDeptKey) {
        this.inspectDeptKey = inspectDeptKey;
    }

    public String getInspectUserKey() {
        return inspectUserKey;
    }

    public void setInspectUserKey(String inspectUserKey) {
        this.inspectUserKey = inspectUserKey;
    }

    public String getInspectStdKey() {
        return inspectStdKey;
    }

    public void setInspectStdKey(String inspectStdKey) {
        this.inspectStdKey = inspectStdKey;
    }

    public String getInspectSampKey() {
        return inspectSampKey;
    }

    public void setInspectSampKey(String inspectSampKey) {
        this.inspectSampKey = inspectSampKey;
    }

    public String getInspectWsKey() {
        return inspectWsKey;
    }

    public void setInspectWsKey(String inspectWsKey) {
        this.inspectWsKey = inspectWsKey;
    }
}
