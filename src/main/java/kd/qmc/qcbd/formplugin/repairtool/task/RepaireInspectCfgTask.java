/*
 * Fills empty inspecttype values on rows of material inspection configs (bd_inspect_cfg) from the
 * mapping kept in the business-type system config. Each row's biztype text is looked up as an
 * attrkey, and the mapped id becomes the row's inspecttype. A config is selected when at least one
 * row qualifies, and repair changes only the rows that qualify.
 */
package kd.qmc.qcbd.formplugin.repairtool.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 物料质检信息修复：没有检验类型的行，按检验业务类型映射取其旧检验业务类型对应的业务类型
 */
public class RepaireInspectCfgTask extends AbstractRepaireTask {

    @Override
    protected List<DynamicObject> loadRepairData(Map<String, Object> params) {
        // The mapping is rebuilt on each call, once when records are selected and once when they
        // are repaired.
        Map<String, Long> reflex = getBizTypeReflex();
        List<DynamicObject> data = new ArrayList<>();
        for (DynamicObject inspectCfg : loadData("bd_inspect_cfg", "id,entryentity.biztype,entryentity.inspecttype", params, null)) {
            if (inspectCfg.getDynamicObjectCollection("entryentity").stream()
                    .anyMatch(row -> row.get("inspecttype") == null && reflex.containsKey(row.getString("biztype")))) {
                data.add(inspectCfg);
            }
        }
        return data;
    }

    @Override
    protected void repair(List<DynamicObject> data, Map<String, Object> params) {
        Map<String, Long> reflex = getBizTypeReflex();
        for (DynamicObject inspectCfg : data) {
            for (DynamicObject row : inspectCfg.getDynamicObjectCollection("entryentity")) {
                if (row.get("inspecttype") == null && reflex.containsKey(row.getString("biztype"))) {
                    row.set("inspecttype", reflex.get(row.getString("biztype")));
                }
            }
        }
    }

    /**
     * 旧检验业务类型到业务类型 id 的映射
     */
    private Map<String, Long> getBizTypeReflex() {
        Map<String, Long> reflex = new HashMap<>(16);
        DynamicObject config = loadBizTypeReflex();
        if (config != null) {
            for (DynamicObject row : config.getDynamicObjectCollection("entryentity")) {
                // Mapping rows whose attrvalue is zero or negative are left out, and rows using
                // those keys are never changed. A repeated attrkey keeps the last value, and a
                // missing config record leaves the map empty, so nothing qualifies.
                if (row.getLong("attrvalue") > 0L) {
                    reflex.put(row.getString("attrkey"), row.getLong("attrvalue"));
                }
            }
        }
        return reflex;
    }
}
