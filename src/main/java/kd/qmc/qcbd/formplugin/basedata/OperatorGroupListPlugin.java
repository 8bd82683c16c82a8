/*
 * A list plugin for quality-organization records that does two jobs. First, in setFilter it clears
 * the base-data control cache for the organization chosen in the list's "useorg.id" custom filter.
 * Second, afterDoOperation routes two toolbar operations to migration routines that both act on
 * the selected rows. standardMigration sorts the records by audit status and srcid and hands the
 * eligible ids to a remote business service. secondMigration reads a field mapping from a
 * qcbd_sysconfig record and copies the mapped header and entry values onto the linked
 * bd_operatorgroup records, matched through srcid and srcentryid. Both routines end with a
 * per-record summary notification.
 */
package kd.qmc.qcbd.formplugin.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * <p>
 *
 * <strong>业务员组：</strong>
 * 对QCBD（质量管理基础数据） 业务员组 （qcbd_qualityorg）的列表操作
 * </p>
 */
public class OperatorGroupListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The custom filter is read from the page cache as a JSON string; without it there is
        // nothing to clear.
        String customfilterSer = getPageCache().get("customfilter");
        if (customfilterSer == null) {
            return;
        }
        // Each filter is a map whose "FieldName" and "Value" entries are lists; only their first
        // elements are used.
        List<Map<String, List<Object>>> customfilter = (List<Map<String, List<Object>>>) SerializationUtils.fromJsonString(customfilterSer, ArrayList.class);
        for (Map<String, List<Object>> customFiter : customfilter) {
            List<Object> fieldNames = customFiter.get("FieldName");
            if (fieldNames == null || fieldNames.size() == 0) continue;
            if ("useorg.id".equals(fieldNames.get(0))) {
                List<Object> orgIds = customFiter.get("Value");
                if (orgIds != null && !orgIds.isEmpty() && orgIds.get(0) != null) {
                    clearCtrlCache(orgIds.get(0));
                }
                // Stops at the first "useorg.id" filter, whether or not it carried a value.
                break;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();

        // Read once before the switch so both migrations act on the same selection.
        Object[] pkValues = this.getSelectedRows().getPrimaryKeyValues();

        switch (operateKey) {
            // 标准字段迁移
            case "standardmigration":
                this.standardMigration(pkValues);
                break;
            // 二开字段迁移
            case "secondmigration":
                this.secondMigration(pkValues);
                break;
            default:
                break;
        }
    }

    /**
     * 二开字段迁移
     **/
    private void secondMigration(Object[] pkValues) {
        Map<Long, String> idAndNumMap = new HashMap<>(16);
        StringBuilder tipMessage = new StringBuilder();
        String failMessage = ResManager.loadKDString("数据迁移失败，映射关系配置不正确。",
                "OperatorGroupListPlugin_4", "qmc-qcbd-formplugin");

        // 获取配置信息映射关系
        QFilter qFilter = new QFilter("number", "=", "QualityOrg_Migration_S");
        qFilter.and("status", "=", "C");
        qFilter.and("enable", "=", "1");
        // Loads the audited, enabled config record. Each of its entry rows maps an attrkey, a
        // qcbd_qualityorg field, to an attrvalue, a bd_operatorgroup field.
        DynamicObject migration = BusinessDataServiceHelper.loadSingle("qcbd_sysconfig",
                "entryentity.attrkey,entryentity.attrvalue", new QFilter[]{qFilter});
        if (null == migration || migration.getDynamicObjectCollection("entryentity").isEmpty()) {
            this.getView().showTipNotification(failMessage);
            return;
        }

        /* 获取质量组织数据 */
        DynamicObjectCollection entryEntities = migration.getDynamicObjectCollection("entryentity");
        HashMap<String, String> fieldMap = new HashMap<>(16);
        Set<String> qcField = new HashSet<>(16);
        HashSet<String> headQcField = new HashSet<>(16);
        HashSet<String> entryQcField = new HashSet<>(16);
        Set<String> bdField = new HashSet<>(16);
        // If two rows share an attrkey, the later row overwrites the earlier mapping.
        entryEntities.stream().forEach(f -> {
            fieldMap.put(f.getString("attrkey"), f.getString("attrvalue"));
        });

        // Collects property names of the header and of entryentity for both entity types; they
        // drive validation and copying below.
        MainEntityType qcEntityType = EntityMetadataCache.getDataEntityType("qcbd_qualityorg");
        Map<String, EntityType> qcAllEntities = qcEntityType.getAllEntities();
        DataEntityPropertyCollection qcProperties = qcAllEntities.get("qcbd_qualityorg").getProperties();
        DataEntityPropertyCollection qcEntryProperties = qcAllEntities.get("entryentity").getProperties();
        qcProperties.stream().forEach(f -> headQcField.add(f.getName()));
        qcEntryProperties.stream().forEach(f -> entryQcField.add(f.getName()));
        qcField.addAll(headQcField);
        qcField.addAll(entryQcField);

        /* 获取业务员组数据 */
        MainEntityType bdEntityType = EntityMetadataCache.getDataEntityType("bd_operatorgroup");
        Map<String, EntityType> bdAllEntities = bdEntityType.getAllEntities();
        DataEntityPropertyCollection bdProperties = bdAllEntities.get("bd_operatorgroup").getProperties();
        DataEntityPropertyCollection bdEntryProperties = bdAllEntities.get("entryentity").getProperties();
        bdProperties.stream().forEach(f -> bdField.add(f.getName()));
        bdEntryProperties.stream().forEach(f -> bdField.add(f.getName()));

        // 检查字段存在和类型是否一致
        if (!qcField.containsAll(fieldMap.keySet()) || !bdField.containsAll(fieldMap.values())) {
            this.getView().showTipNotification(failMessage);
            return;
        }

        // A header field must map to a header property of the same property class. For example, a
        // header field mapped onto an entry-only field fails here.
        for (String field : headQcField) {
            if (!fieldMap.containsKey(field)) {
                continue;
            }
            String mapField = fieldMap.get(field);
            if (!bdProperties.containsKey(mapField)
                    || !qcProperties.get(field).getClass().equals(bdProperties.get(mapField).getClass())) {
                this.getView().showTipNotification(failMessage);
                return;
            }
        }

        // Same rule for entry fields: the target must be an entry property of the same class.
        for (String field : entryQcField) {
            if (!fieldMap.containsKey(field)) {
                continue;
            }
            String mapField = fieldMap.get(field);
            if (!bdEntryProperties.containsKey(mapField)
                    || !qcEntryProperties.get(field).getClass().equals(bdEntryProperties.get(mapField).getClass())) {
                this.getView().showTipNotification(failMessage);
                return;
            }
        }

        HashSet<Long> successIdList = new HashSet<>(16);
        HashSet<Long> failIdList = new HashSet<>(16);
        // The id, srcid and entry key fields are always loaded, since the matching below needs
        // them besides the mapped fields.
        String selectField = "id,number,srcid,entryentity,srcentryid,"
                + fieldMap.keySet().stream().collect(Collectors.joining(","));
        qFilter = new QFilter("id", "in", pkValues);
        DynamicObject[] qualityOrgs = BusinessDataServiceHelper.load("qcbd_qualityorg",
                selectField, new QFilter[]{qFilter});
        // A srcid of 0 means the record has no linked operator group yet, so it is counted as a
        // failure. Any other srcid counts as a success and is collected as a target id.
        Set<Long> tagIdSet = Arrays.stream(qualityOrgs).map(m -> {
            long srcId = m.getLong("srcid");
            idAndNumMap.put(m.getLong("id"), m.getString("number"));
            if (srcId == 0L) {
                failIdList.add(m.getLong("id"));
            } else {
                successIdList.add(m.getLong("id"));
            }
            return srcId;
        }).collect(Collectors.toSet());

        // Drops the 0 contributed by unlinked records so it is not queried as an id.
        tagIdSet.remove(0L);
        String bdSelectField = "id,entryentity," + fieldMap.values().stream().collect(Collectors.joining(","));
        HashMap<Long, DynamicObject> idDynMap = new HashMap<>(16);
        DynamicObject[] operatorGroups = BusinessDataServiceHelper.load("bd_operatorgroup",
                bdSelectField, new QFilter[]{new QFilter("id", "in", tagIdSet)});
        Arrays.stream(operatorGroups).forEach(f -> {
            idDynMap.put(f.getLong("id"), f);
        });

        for (DynamicObject qualityOrg : qualityOrgs) {
            long srcId = qualityOrg.getLong("srcid");
            // Records whose linked operator group did not load are skipped without copying.
            if (!idDynMap.containsKey(srcId)) {
                continue;
            }
            Map<Long, DynamicObject> entryIdDynMap = new HashMap<>(16);
            DynamicObjectCollection srcEntries = qualityOrg.getDynamicObjectCollection("entryentity");
            DynamicObject operatorGroup = idDynMap.get(srcId);
            DynamicObjectCollection tarEntries = operatorGroup.getDynamicObjectCollection("entryentity");
            // Target entries are indexed by their id. Source entries find their counterpart
            // through srcentryid; source rows without a match are not copied.
            tarEntries.stream().forEach(f -> {
                entryIdDynMap.put(f.getLong("id"), f);
            });
            /* 表头字段赋值 */
            for (String srcField : headQcField) {
                if (fieldMap.containsKey(srcField)) {
                    String tarField = fieldMap.get(srcField);
                    // Header values are copied as-is; the class check above guards that the
                    // property types agree.
                    operatorGroup.set(tarField, qualityOrg.get(srcField));
                }
            }
            /* 分录字段赋值 */
            for (String srcField : entryQcField) {
                if (fieldMap.containsKey(srcField)) {
                    String tarField = fieldMap.get(srcField);
                    for (DynamicObject entry : srcEntries) {
                        long srcEntryId = entry.getLong("srcentryid");
                        if (entryIdDynMap.containsKey(srcEntryId)) {
                            DynamicObject entryOperatorGroup = entryIdDynMap.get(srcEntryId);
                            entryOperatorGroup.set(tarField, entry.get(srcField));
                        }
                    }
                }
            }
        }
        // 保存数据
        SaveServiceHelper.save(operatorGroups);

        // Success and failure counts come from the srcid classification made earlier, not from the
        // save result. For example, 3 linked and 1 unlinked record give "3" and "1".
        tipMessage.append(String.format(ResManager.loadKDString("数据迁移成功条数：%1$s；失败条数：%2$s。",
                "OperatorGroupListPlugin_5", "qmc-qcbd-formplugin"), successIdList.size(), failIdList.size()));
        for (Long successId : successIdList) {
            tipMessage.append("\n");
            tipMessage.append(String.format(ResManager.loadKDString("%s：迁移成功。",
                    "OperatorGroupListPlugin_6", "qmc-qcbd-formplugin"), idAndNumMap.get(successId)));
        }
        for (Long failId : failIdList) {
            tipMessage.append("\n");
            tipMessage.append(String.format(ResManager.loadKDString("%s：请先进行标准字段迁移再进行二开字段迁移。",
                    "OperatorGroupListPlugin_7", "qmc-qcbd-formplugin"), idAndNumMap.get(failId)));
        }

        // 弹窗通知
        if (failIdList.isEmpty()) {
            // Success styling only when no selected record lacked a srcid; otherwise the same text
            // is shown as a tip.
            this.getView().showSuccessNotification(tipMessage.toString());
        } else {
            this.getView().showTipNotification(tipMessage.toString());
        }
    }

    /**
     * 标准字段迁移
     *
     * @param pkValues  业务员组id
     */
    private void standardMigration(Object[] pkValues) {
        // Each selected record lands in exactly one list: eligible for migration, already
        // migrated, or not audited.
        List<Long> idList = new ArrayList<>(16);
        ArrayList<Long> migratedIdList = new ArrayList<>(16);
        ArrayList<Long> noAuditIdList = new ArrayList<>(16);
        HashMap<Long, String> idAndNumMap = new HashMap<>(16);

        // Queries only the fields needed for sorting and for the message lines.
        DynamicObjectCollection qualityOrgs = QueryServiceHelper.query("qcbd_qualityorg", "id,number,status,srcid", new QFilter[]{new QFilter("id", "in", pkValues)});

        for (DynamicObject qualityOrg : qualityOrgs) {
            String status = qualityOrg.getString("status");
            long srcId = qualityOrg.getLong("srcid");
            long id = qualityOrg.getLong("id");
            // Status "C" is required first, then a zero srcid. Example: records with status A,
            // status C with srcid 5, and status C with srcid 0 put one id in each list.
            if (!"C".equals(status)) {
                noAuditIdList.add(id);
            } else if (srcId != 0L) {
                migratedIdList.add(id);
            } else {
                idList.add(id);
            }
            idAndNumMap.put(id, qualityOrg.getString("number"));
        }
        // The eligible ids are passed to the remote "migration" method, even when the list is
        // empty.
        DispatchServiceHelper.invokeBizService("qmc", "qcbd", "QualityOrgDataMigrationService", "migration", new Object[]{idList});

        StringBuilder sb = new StringBuilder();
        sb.append(String.format(ResManager.loadKDString("数据迁移成功条数：%1$s；失败条数：%2$s。",
                "OperatorGroupListPlugin_0", "qmc-qcbd-formplugin"), idList.size(), noAuditIdList.size() + migratedIdList.size()));
        for (Long id : idList) {
            sb.append("\n");
            sb.append(String.format(ResManager.loadKDString("%s：迁移成功。", "OperatorGroupListPlugin_1", "qmc-qcbd-formplugin"), idAndNumMap.get(id)));
        }
        for (Long migratedId : migratedIdList) {
            sb.append("\n");
            sb.append(String.format(ResManager.loadKDString("%s：当前数据已迁移，请勿重复迁移。", "OperatorGroupListPlugin_2", "qmc-qcbd-formplugin"), idAndNumMap.get(migratedId)));
        }
        for (Long noAuditId : noAuditIdList) {
            sb.append("\n");
            sb.append(String.format(ResManager.loadKDString("%s：当前数据未审核，不允许迁移。", "OperatorGroupListPlugin_3", "qmc-qcbd-formplugin"), idAndNumMap.get(noAuditId)));
        }

        // A success notification only when no record was rejected; otherwise the same text appears
        // as a tip.
        if (migratedIdList.isEmpty() && noAuditIdList.isEmpty()) {
            this.getView().showSuccessNotification(sb.toString());
        } else {
            this.getView().showTipNotification(sb.toString());
        }
    }

    private void clearCtrlCache(Object orgId) {
        String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
        String entityID = getEntityNumber();
        // The cache key is the list's form id followed directly by the org id; for a form id "F"
        // and org 100 the key is "F100".
        String key = entityID + orgId;
        BaseDataCtrlCacheMrg.clearCache(type, key);
    }

    private String getEntityNumber() {
        // The cast assumes the view was opened from a list show parameter, which carries the bill
        // form id.
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        return listShowParameter.getBillFormId();
    }
}
