/*
 * Traces each entry row of a calling bill down a chain of three steps: inspection applications
 * whose rows name that row as their source, inspection bills whose rows name those application
 * rows, and bad-deal bills whose rows name those inspection rows. getDrawnRows makes each step by
 * matching srcbillentity and the "billId/entryId" key of the rows one level up, and keySet builds
 * the keys for the next step. getInspectKanBanResult sums the quantities at each level for every
 * row and groups the bad-deal quantities by handling mode. getTbillInfos follows the same chain
 * for one row, only as far as the level asked for, and returns the bill ids found there.
 */
package kd.qmc.qcbd.mservice;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 检验结果服务：按来源单据分录汇总送检（检验申请）、合格（检验单）和不合格处理（不良处理单）数量
 */
public class InspectResultServiceImpl {

    private static final String APPLY_ENTITY = "qcp_inspecapplypbill";

    private static final String INSPECT_ENTITY = "qcp_inspecpbill";

    private static final String BADDEAL_ENTITY = "qcp_baddealpbill";

    /**
     * 看板数据：调用单据的每一分录行一条 {call_entryid, 物料, 数量, 单位, send_qty, qualified_qty, baddeal_qty, unqualified_info}
     */
    public Map<String, Object> getInspectKanBanResult(JSONObject postParam) {
        Map<String, Object> result = new HashMap<>(4);
        String entityNumber = postParam.getString("call_entitynumber");
        DynamicObject bill = loadBill(entityNumber, postParam.getString("call_billid"));
        // A missing entity number or a non-numeric call_billid also ends here, because loadBill
        // returns null for them.
        if (null == bill) {
            result.put("successful", Boolean.FALSE);
            result.put("message", ResManager.loadKDString("调用单据不存在。", "InspectResultServiceImpl_0", "qmc-qcbd-mservice", new Object[0]));
            return result;
        }
        List<Map<String, Object>> data = new ArrayList<>();
        // The entry, material, quantity and unit field names all come from the request, so bills
        // with different layouts can use this service.
        for (DynamicObject entry : bill.getDynamicObjectCollection(postParam.getString("entry_field"))) {
            Map<String, Object> row = new HashMap<>(16);
            row.put("call_entryid", entry.getPkValue());
            // The field may hold a loaded object or a bare id; getRef handles both, and a null
            // result falls back to null ids and empty strings.
            DynamicObject material = getRef(entry.get(postParam.getString("material_field")), "bd_material", "id,number,name,modelnum");
            row.put("material_id", null == material ? null : material.getPkValue());
            row.put("material_number", null == material ? "" : text(material.getString("number")));
            row.put("material_name", null == material ? "" : text(material.getString("name")));
            row.put("material_modelnum", null == material ? "" : text(material.getString("modelnum")));
            row.put("material_qty", entry.getBigDecimal(postParam.getString("qty_field")));
            DynamicObject unit = getRef(entry.get(postParam.getString("unit_field")), "bd_measureunits", "id,name");
            row.put("unit_id", null == unit ? null : unit.getPkValue());
            row.put("unit_name", null == unit ? "" : text(unit.getString("name")));
            // Each step uses the keys of the rows found by the step before it. When a level finds
            // nothing, the later levels get an empty key set, return no rows without querying, and
            // their sums are zero.
            List<DynamicObject[]> applyRows = getDrawnRows(APPLY_ENTITY, "materialentry", entityNumber, keySet(bill, entry));
            List<DynamicObject[]> inspectRows = getDrawnRows(INSPECT_ENTITY, "matintoentity", APPLY_ENTITY, keySet(applyRows));
            List<DynamicObject[]> badDealRows = getDrawnRows(BADDEAL_ENTITY, "materialentry", INSPECT_ENTITY, keySet(inspectRows));
            // Example: two application rows with applyqty 30 and 20 give send_qty 50.
            row.put("send_qty", sum(applyRows, "applyqty"));
            row.put("qualified_qty", sum(inspectRows, "qualiqty"));
            row.put("baddeal_qty", sum(badDealRows, "unqualiqty"));
            row.put("unqualified_info", getUnqualifiedInfo(badDealRows));
            data.add(row);
        }
        result.put("successful", Boolean.TRUE);
        result.put("data", data);
        return result;
    }

    /**
     * 调用单据一分录行（call_entryid）关联的某类单据（entityType：apply_type、inspect_type、baddeal_type）：实体编码 -> 单据id
     */
    public Map<String, Set<Object>> getTbillInfos(JSONObject param) {
        Map<String, Set<Object>> result = new LinkedHashMap<>(1);
        Set<String> callKeys = new LinkedHashSet<>(1);
        // The key uses the same "billId/entryId" form that getDrawnRows builds from srcbillid and
        // srcbillentryid.
        callKeys.add(param.getString("call_billid") + "/" + param.getString("call_entryid"));
        List<DynamicObject[]> rows = getDrawnRows(APPLY_ENTITY, "materialentry", param.getString("call_entitynumber"), callKeys);
        String entityNumber = APPLY_ENTITY;
        String entityType = param.getString("entityType");
        // Any other entityType, including null, stops at the application level.
        if ("inspect_type".equals(entityType) || "baddeal_type".equals(entityType)) {
            rows = getDrawnRows(INSPECT_ENTITY, "matintoentity", APPLY_ENTITY, keySet(rows));
            entityNumber = INSPECT_ENTITY;
        }
        if ("baddeal_type".equals(entityType)) {
            rows = getDrawnRows(BADDEAL_ENTITY, "materialentry", INSPECT_ENTITY, keySet(rows));
            entityNumber = BADDEAL_ENTITY;
        }
        // Several rows of the same bill collapse to one id in the set.
        Set<Object> billIds = new LinkedHashSet<>(rows.size());
        rows.forEach(row -> billIds.add(row[0].getPkValue()));
        result.put(entityNumber, billIds);
        return result;
    }

    private DynamicObject loadBill(String entityNumber, String billId) {
        // Only all-digit ids pass this check, which keeps Long.valueOf from throwing.
        if (null == entityNumber || null == billId || !billId.matches("\\d+")) {
            return null;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityNumber, "id", new QFilter("id", "=", Long.valueOf(billId)).toArray());
        return bills.length == 0 ? null : bills[0];
    }

    /**
     * 引用字段的值：已是对象则直接用，是id则加载该基础资料
     */
    private DynamicObject getRef(Object value, String entityNumber, String selectFields) {
        // A null value returns null through the cast.
        if (null == value || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        DynamicObject[] refs = BusinessDataServiceHelper.load(entityNumber, selectFields, new QFilter("id", "=", value).toArray());
        return refs.length == 0 ? null : refs[0];
    }

    private static String text(String value) {
        return null == value ? "" : value;
    }

    /**
     * 源单为给定分录行（"单据id/分录id"）的某实体分录行：{单据, 分录行}
     */
    private List<DynamicObject[]> getDrawnRows(String entityNumber, String entryKey, String srcEntity, Set<String> srcKeys) {
        List<DynamicObject[]> rows = new ArrayList<>();
        if (srcKeys.isEmpty()) {
            return rows;
        }
        // The query narrows only by source entity, so every bill drawn from srcEntity is loaded,
        // and the key match is done in memory below.
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityNumber, "id," + entryKey + ".srcbillentity,"
                + entryKey + ".srcbillid," + entryKey + ".srcbillentryid", new QFilter(entryKey + ".srcbillentity", "=", srcEntity).toArray());
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                // The source entity is checked again for each row, because the filter admits a
                // whole bill when any of its rows has that source. Example: srcbillid 100 and
                // srcbillentryid 7 give the key "100/7".
                if (srcEntity.equals(entry.getString("srcbillentity"))
                        && srcKeys.contains(entry.getLong("srcbillid") + "/" + entry.getLong("srcbillentryid"))) {
                    rows.add(new DynamicObject[] {bill, entry});
                }
            }
        }
        return rows;
    }

    private static Set<String> keySet(DynamicObject bill, DynamicObject entry) {
        Set<String> keys = new LinkedHashSet<>(1);
        keys.add(bill.getPkValue() + "/" + entry.getPkValue());
        return keys;
    }

    private static Set<String> keySet(List<DynamicObject[]> rows) {
        Set<String> keys = new LinkedHashSet<>(rows.size());
        // row[0] is the bill and row[1] the entry row, as getDrawnRows builds them.
        rows.forEach(row -> keys.add(row[0].getPkValue() + "/" + row[1].getPkValue()));
        return keys;
    }

    private static BigDecimal sum(List<DynamicObject[]> rows, String qtyField) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject[] row : rows) {
            // Quantities are read from the entry row, row[1].
            total = total.add(row[1].getBigDecimal(qtyField));
        }
        return total;
    }

    /**
     * 按处理方式（newhandmode）汇总的不合格数：{handmodeid, handmodename, unqualified_qty}
     */
    private static List<Map<String, Object>> getUnqualifiedInfo(List<DynamicObject[]> badDealRows) {
        Map<Object, Map<String, Object>> infos = new LinkedHashMap<>(4);
        for (DynamicObject[] row : badDealRows) {
            DynamicObject handMode = row[1].getDynamicObject("newhandmode");
            // Bad-deal rows without a handling mode add nothing to unqualified_info, but they
            // still count in baddeal_qty.
            if (null == handMode) {
                continue;
            }
            // The LinkedHashMap keeps handling modes in the order they are first met, and each
            // mode's name comes from its first row.
            Map<String, Object> info = infos.computeIfAbsent(handMode.getPkValue(), id -> {
                Map<String, Object> newInfo = new HashMap<>(4);
                newInfo.put("handmodeid", id);
                newInfo.put("handmodename", handMode.getString("name"));
                newInfo.put("unqualified_qty", BigDecimal.ZERO);
                return newInfo;
            });
            // Example: two rows with the same mode and unqualiqty 3 and 2 give one entry with
            // unqualified_qty 5.
            info.put("unqualified_qty", ((BigDecimal) info.get("unqualified_qty")).add(row[1].getBigDecimal("unqualiqty")));
        }
        return new ArrayList<>(infos.values());
    }
}
