/*
 * Finds bill types (bos_billtype) whose entry rows lack some business type that qcbd_biztype lists
 * for the bill's form, and appends one row for each business type that is missing.
 * getMissingBizTypes computes that gap and is called both when records are selected and when they
 * are repaired, so each call queries qcbd_biztype again.
 */
package kd.qmc.qcbd.formplugin.repairtool.task;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据类型修复：质检单据的单据类型补上该单据质检业务类型（qcbd_biztype）的业务类型，原来没有业务类型时第一个为默认
 */
public class RepaireBillTypeTask extends AbstractRepaireTask {

    @Override
    protected List<DynamicObject> loadRepairData(Map<String, Object> params) {
        List<DynamicObject> data = new ArrayList<>();
        for (DynamicObject billType : loadData("bos_billtype", "id,billformid,entryentity.biztype,entryentity.isdefault", params, null)) {
            if (!getMissingBizTypes(billType).isEmpty()) {
                data.add(billType);
            }
        }
        return data;
    }

    @Override
    protected void repair(List<DynamicObject> data, Map<String, Object> params) {
        for (DynamicObject billType : data) {
            DynamicObjectCollection rows = billType.getDynamicObjectCollection("entryentity");
            for (Long bizTypeId : getMissingBizTypes(billType)) {
                DynamicObject row = rows.addNew();
                row.set("biztype", bizTypeId);
                // isdefault is true only for a row that becomes the first in the collection, so a
                // bill type with no rows gets its first added business type as default, and a bill
                // type that already had rows gets no new default. Example: no rows and two missing
                // types give sizes 1 and 2, so only the first is default.
                row.set("isdefault", rows.size() == 1);
            }
        }
    }

    /**
     * 单据的质检业务类型中，单据类型还没有的业务类型
     */
    private Set<Long> getMissingBizTypes(DynamicObject billType) {
        // The LinkedHashSet keeps query order and drops duplicate ids, which fixes the order in
        // which rows are added.
        Set<Long> bizTypeIds = new LinkedHashSet<>();
        QFilter filter = new QFilter("entityobject.number", "=", billType.getString("billformid"));
        for (DynamicObject bizType : QueryServiceHelper.query("qcbd_biztype", "biztype", filter.toArray())) {
            // A zero id means the qcbd_biztype record has no business type, so it is skipped.
            if (bizType.getLong("biztype") != 0L) {
                bizTypeIds.add(bizType.getLong("biztype"));
            }
        }
        for (DynamicObject row : billType.getDynamicObjectCollection("entryentity")) {
            DynamicObject bizType = row.getDynamicObject("biztype");
            if (bizType != null) {
                // The row's business type pk goes through its string form to a Long, so it matches
                // the Long ids collected from the query.
                bizTypeIds.remove(Long.valueOf(bizType.getPkValue().toString()));
            }
        }
        return bizTypeIds;
    }
}
