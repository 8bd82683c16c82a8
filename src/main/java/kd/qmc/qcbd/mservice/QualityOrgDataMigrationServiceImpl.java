/*
 * Copies each selected audited quality operator group into a new bd_operatorgroup in two saves.
 * The first save stores the new groups so they have primary keys, and the second stores the
 * sources updated with those keys as back-links. sources and targets are filled in step, so one
 * index pairs a source with the group made from it, and entry rows are paired by position in the
 * same way.
 */
package kd.qmc.qcbd.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 业务员组标准字段迁移：质量业务员组（qcbd_qualityorg）迁移为业务组（bd_operatorgroup）
 */
public class QualityOrgDataMigrationServiceImpl {

    private static final String[] HEAD_FIELDS = {"number", "name", "status", "enable", "createorg", "useorg"};

    private static final String[] ENTRY_FIELDS = {"operator", "operatorname", "operatornumber", "dpt", "position"};

    /**
     * For each audited group of the ids not migrated yet (srcid 0), a bd_operatorgroup with the standard fields and
     * one entry row per source row; the source gets the back-links srcid and entryentity.srcentryid.
     */
    public void migration(List<Long> ids) {
        // Null or empty input returns without touching the database.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("id", "in", ids);
        filter.and("status", "=", "C");
        List<DynamicObject> sources = new ArrayList<>(ids.size());
        List<DynamicObject> targets = new ArrayList<>(ids.size());
        String fields = "id,srcid," + String.join(",", HEAD_FIELDS) + ",entryentity," + String.join(",", ENTRY_FIELDS);
        for (DynamicObject source : BusinessDataServiceHelper.load("qcbd_qualityorg", fields, new QFilter[]{filter})) {
            // A non-zero srcid marks a group that was already migrated; skipping it keeps repeated
            // calls from creating a second copy.
            if (source.getLong("srcid") != 0L) {
                continue;
            }
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject("bd_operatorgroup");
            for (String field : HEAD_FIELDS) {
                target.set(field, source.get(field));
            }
            DynamicObjectCollection targetRows = target.getDynamicObjectCollection("entryentity");
            for (DynamicObject sourceRow : source.getDynamicObjectCollection("entryentity")) {
                DynamicObject targetRow = targetRows.addNew();
                // seq numbers the rows from 1 in source order, because size is read after addNew.
                targetRow.set("seq", targetRows.size());
                for (String field : ENTRY_FIELDS) {
                    targetRow.set(field, sourceRow.get(field));
                }
            }
            sources.add(source);
            targets.add(target);
        }
        // The back-links below are read from these same target objects after this save.
        SaveServiceHelper.save(targets.toArray(new DynamicObject[0]));
        for (int i = 0; i < sources.size(); i++) {
            DynamicObject source = sources.get(i);
            source.set("srcid", targets.get(i).getPkValue());
            DynamicObjectCollection sourceRows = source.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection targetRows = targets.get(i).getDynamicObjectCollection("entryentity");
            for (int row = 0; row < sourceRows.size(); row++) {
                // Rows are matched by index: the i-th source row links to the i-th target row,
                // which the copy loop created from it.
                sourceRows.get(row).set("srcentryid", targetRows.get(row).getPkValue());
            }
        }
        // If no group qualified, both saves receive empty arrays.
        SaveServiceHelper.save(sources.toArray(new DynamicObject[0]));
    }
}
