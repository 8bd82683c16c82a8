/*
 * Links an inspection bill to its joint inspection bill. It derives the joint entity id from the
 * bill's app prefix, loads joint bills of a given status trimmed to the chosen material and
 * project rows, narrows a material row to selected seqs, and merges its project rows into the
 * inspection bill's material row. Merged rows are found again by joininspentryid on later merges.
 */
package kd.qmc.qcbd.business.helper.inspectexecute;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.qmc.qcbd.common.model.joininspect.JoinInspectEntityModel;

/**
 * 检验单取用联合检验单的检验项目
 */
public class JoinInspectHelper {

    private static final String MAT_ENTRY = "matintoentity";
    private static final String PROJ_ENTRY = "inspsubentity";

    /**
     * 检验单对应的联合检验单：同一应用下的 &lt;应用&gt;_joininspect
     */
    public static JoinInspectEntityModel getEntityModel(String billEntityId) {
        // Example: "xx_inspbill" gives "xx_joininspect". An id without "_" is used whole as the
        // prefix.
        String appId = billEntityId.contains("_") ? billEntityId.substring(0, billEntityId.indexOf('_')) : billEntityId;
        return new JoinInspectEntityModel(appId + "_joininspect", PROJ_ENTRY);
    }

    /**
     * 取该状态的联合检验单，物料行只留 entryIds 中的（为空不限），检验项目行只留 subEntryIds 中的（null 不限）。
     * otherSelectFields 为项目行另取的字段（逗号分隔），联合检验单按其全部字段取出
     */
    public static DynamicObject[] getInspectInfoCommon(String joinInspectBill, Set<Long> billIds, Set<Long> entryIds, Set<Long> subEntryIds,
            String billStatus, String[] otherSelectFields) {
        QFilter filter = new QFilter("id", "in", billIds);
        filter.and("billstatus", "=", billStatus);
        // Bills are loaded by id within billIds and filtered by status; trimming happens
        // afterwards on the loaded objects.
        DynamicObject[] bills = BusinessDataServiceHelper.load(joinInspectBill, "id", filter.toArray());
        for (DynamicObject bill : bills) {
            DynamicObjectCollection matRows = bill.getDynamicObjectCollection(MAT_ENTRY);
            // A null or empty entryIds keeps every material row.
            matRows.removeIf(row -> entryIds != null && !entryIds.isEmpty() && !entryIds.contains(row.getLong("id")));
            for (DynamicObject matRow : matRows) {
                // Unlike entryIds, only null keeps all project rows; an empty set removes every
                // one.
                matRow.getDynamicObjectCollection(PROJ_ENTRY).removeIf(row -> subEntryIds != null && !subEntryIds.contains(row.getLong("id")));
            }
        }
        return bills;
    }

    /**
     * 联合检验物料行只留所选（按 seq）的检验项目行
     */
    public static void chooseJoinData(DynamicObject joinMatEntry, List<Integer> seqs) {
        // Project rows whose seq is not listed are removed.
        joinMatEntry.getDynamicObjectCollection(PROJ_ENTRY).removeIf(row -> !seqs.contains(row.getInt("seq")));
    }

    /**
     * 联合检验项目并入检验单物料行：已关联同一联合检验项目行（joininspentryid）的行被更新，否则新增一行。同名字段照抄（唯一标识与
     * 行号除外），标为联合检验项目；物料行的复抽样数量抬高到项目抽样数量的最大者
     */
    public static void joinRowToInspRow(DynamicObject joinMatEntry, DynamicObject curMatEntry, JoinInspectEntityModel entityModel,
            Boolean isInspectBill, Map<String, DynamicObject> cacheMap) {
        DynamicObjectCollection projRows = curMatEntry.getDynamicObjectCollection(entityModel.getProjEntryKey());
        BigDecimal rinsQty = curMatEntry.getBigDecimal("rinsqty");
        for (DynamicObject joinRow : joinMatEntry.getDynamicObjectCollection(entityModel.getProjEntryKey())) {
            DynamicObject projRow = null;
            for (DynamicObject row : projRows) {
                // Linear scan; if several rows point at the same joint entry, the last one is
                // updated.
                if (row.getLong("joininspentryid") == joinRow.getLong("id")) {
                    projRow = row;
                }
            }
            if (projRow == null) {
                // A new row continues the seq and gets its own uuid for measured-value links.
                projRow = projRows.addNew();
                projRow.set("seq", projRows.size());
                projRow.set("uquuid", Uuid16.create().toString());
            }
            List<String> fields = new ArrayList<>();
            for (DynamicProperty property : projRow.getDataEntityType().getProperties()) {
                fields.add(property.getName());
            }
            for (String field : fields) {
                // Copies only fields that both rows' types define and that the joint row actually
                // holds. id, seq and uquuid stay, so an updated row keeps its identity and
                // measured values.
                if (!"id".equals(field) && !"seq".equals(field) && !"uquuid".equals(field)
                        && joinRow.getDataEntityType().getProperty(field) != null && joinRow.getDataStorage().containsKey(field)) {
                    projRow.set(field, joinRow.get(field));
                }
            }
            projRow.set("isjoininspect", Boolean.TRUE);
            projRow.set("joininspentryid", joinRow.getLong("id"));
            // rinsqty is only raised. Example: 5 with a joint project of 13 becomes 13.
            rinsQty = rinsQty.max(projRow.getBigDecimal("projsampqty"));
        }
        // Set on the object itself rather than through IDataModel.setValue.
        curMatEntry.set("rinsqty", rinsQty);
    }
}
