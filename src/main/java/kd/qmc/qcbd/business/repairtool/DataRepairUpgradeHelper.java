/*
 * Records the completion state of a named data repair in the qcbd_sysconfig bill numbered
 * qmc_dataupdate_S: loads it, updates or appends the matching entry row, and saves it back.
 */
package kd.qmc.qcbd.business.repairtool;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 数据修复状态：系统配置 qmc_dataupdate_S 的分录行（attrkey 为修复项，attrvalue 为状态："1" 完成，"0" 未完成，"2" 修复中）
 */
public class DataRepairUpgradeHelper {

    /**
     * Static-only helper; the private constructor blocks instantiation.
     */
    private DataRepairUpgradeHelper() {
    }

    /**
     * 更新修复项的状态，没有该修复项的行时增加一行
     */
    public static void updateDataStatus(String attrkey, String status) {
        // Only the entry's seq, attrkey and attrvalue are loaded.
        DynamicObject[] configs = BusinessDataServiceHelper.load("qcbd_sysconfig",
            "entryentity.seq,entryentity.attrkey,entryentity.attrvalue", new QFilter[]{new QFilter("number", "=", "qmc_dataupdate_S")});
        for (DynamicObject config : configs) {
            DynamicObjectCollection rows = config.getDynamicObjectCollection("entryentity");
            // Keys match case-insensitively; if several rows match, findAny picks one of them.
            Optional<DynamicObject> row = rows.stream().filter(p -> StringUtils.equalsIgnoreCase(p.getString("attrkey"), attrkey)).findAny();
            DynamicObject statusRow = row.isPresent() ? row.get() : rows.addNew();
            statusRow.set("attrkey", attrkey);
            statusRow.set("attrvalue", status);
        }
        // Saves every bill loaded; when no config bill exists nothing is created.
        SaveServiceHelper.save(configs);
    }
}
