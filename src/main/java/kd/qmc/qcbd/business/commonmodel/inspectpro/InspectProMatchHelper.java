/*
 * Matches bill rows to inspection scheme setup rows and hands each match to the voluation factory.
 * inspectProDeal reads a row's dimension values through dimenValues and builds a key from the
 * entity name, the org id and the sorted value map. It checks the shared cache before calling
 * match, which loads the org's usable schemes, scores every setup row and keeps the highest.
 * selectInspectPro reuses applicableRows to limit a picker list to the applicable setup rows of
 * the first selected row. updateInspectPro writes the picked row back through the same factory
 * when the list closes. isContainDept and isContainUser are separate org membership checks.
 */
package kd.qmc.qcbd.business.commonmodel.inspectpro;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormPlugin;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.qmc.qcbd.business.commonmodel.inspectpro.voluation.InspproVoluationKeyModel;
import kd.qmc.qcbd.common.util.UserUtil;

/**
 * 检验方案匹配：按单据行的匹配维度取值，找检验项目（qcbd_inspectpro）中维度一致的设置行，交赋值方式写入单据
 */
public class InspectProMatchHelper {

    private static final String INSPECTPRO = "qcbd_inspectpro";

    /**
     * 对入参中的每一行匹配检验方案；匹配不到的行不改动
     */
    public static void inspectProDeal(InspectDealArgs args, InspectProGlobalCache cache) {
        DynamicObject bill = args.getBillData();
        InspproVoluationKeyModel keyModel = args.getVoluationKeyModel();
        // A null bill or an empty row set returns before any query is made.
        if (bill == null || args.getRowIndexSet().isEmpty()) {
            return;
        }
        // The org id is resolved once and shared by all rows; when it is null, usablePros yields
        // nothing and every row stays unmatched.
        String orgId = inspectOrgId(bill, keyModel);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(keyModel.getEntryKey());
        for (Integer rowIndex : args.getRowIndexSet()) {
            // Null or out-of-range indices are skipped silently, so one bad index does not stop
            // the other rows.
            if (rowIndex == null || rowIndex < 0 || rowIndex >= rows.size()) {
                continue;
            }
            Map<String, String> values = dimenValues(bill, rows.get(rowIndex));
            // TreeMap.toString lists entries in sorted dimension-id order, so rows with equal
            // values give equal keys, e.g. entity name + "100" + "{1=5, 2=null}".
            String dimenKey = bill.getDataEntityType().getName() + orgId + values;
            // contains is checked rather than get, so a cached null (no match) is not queried
            // again.
            if (!cache.contains(dimenKey)) {
                cache.put(dimenKey, match(values, orgId));
            }
            DynamicObject setupRow = cache.get(dimenKey);
            // Null means no setup row applies, and the bill row is left unchanged.
            if (setupRow != null) {
                args.getFactory().voluation(args, rowIndex, setupRow);
            }
        }
    }

    /**
     * 维度取值一致的设置行中维度最多的一行：方案上为空的维度不限；单据没有某维度取值时该方案不适用
     */
    private static DynamicObject match(Map<String, String> values, String orgId) {
        DynamicObject best = null;
        // Starting below zero lets a row whose dimensions are all blank on the scheme (score 0)
        // still win; strict > keeps the first row on ties, in scheme load order.
        int bestScore = -1;
        for (Map.Entry<DynamicObject, Integer> applicable : applicableRows(values, orgId).entrySet()) {
            if (applicable.getValue() > bestScore) {
                best = applicable.getKey();
                bestScore = applicable.getValue();
            }
        }
        return best;
    }

    /** 检验组织可用的检验方案中适用于该维度取值的设置行，各带其匹配上的维度数 */
    private static Map<DynamicObject, Integer> applicableRows(Map<String, String> values, String orgId) {
        // Insertion order is the load order of schemes and their setup rows, which decides ties in
        // match and the id order in the picker filter.
        Map<DynamicObject, Integer> rows = new LinkedHashMap<>();
        for (DynamicObject pro : usablePros(orgId)) {
            for (DynamicObject setupRow : pro.getDynamicObjectCollection("entryentity")) {
                int score = score(pro, setupRow, values);
                if (score >= 0) {
                    rows.put(setupRow, score);
                }
            }
        }
        return rows;
    }

    /** 单据行各匹配维度（按维度 id）的取值：行上的字段，否则单据头的字段 */
    private static Map<String, String> dimenValues(DynamicObject bill, DynamicObject row) {
        // transactype is read only when the bill type declares it; otherwise null is passed to the
        // field map lookup.
        DynamicObject transacType = bill.getDataEntityType().getProperty("transactype") == null ? null
                : bill.getDynamicObject("transactype");
        // A sorted map keeps the cache key string stable regardless of the field map's iteration
        // order.
        Map<String, String> values = new TreeMap<>();
        for (Map.Entry<Object, String> dimen : InspectProDimenHelper.getBillFieldMap(bill.getDataEntityType().getName(), transacType).entrySet()) {
            String field = dimen.getValue();
            // A field on the row takes precedence over a header field of the same name; a field on
            // neither gives null.
            Object value = row.getDataEntityType().getProperty(field) != null ? row.get(field)
                    : bill.getDataEntityType().getProperty(field) != null ? bill.get(field) : null;
            // Keys are stored as strings to match String.valueOf(dimen.getPkValue()) in score, and
            // pk turns base data into its primary key and empty strings into null.
            values.put(String.valueOf(dimen.getKey()), pk(value));
        }
        return values;
    }

    /** 检验组织：赋值字段标识所指的字段，未指定时为单据的 org */
    private static String inspectOrgId(DynamicObject bill, InspproVoluationKeyModel keyModel) {
        // A null org key falls back to the bill's org field.
        String orgKey = keyModel.getInspectOrgKey() == null ? "org" : keyModel.getInspectOrgKey();
        return bill.getDataEntityType().getProperty(orgKey) == null ? null : pk(bill.get(orgKey));
    }

    /** 检验组织可用的检验方案（基础资料控制）；无检验组织时没有 */
    private static DynamicObject[] usablePros(String orgId) {
        // Returning early avoids Long.valueOf(null), which would throw NumberFormatException.
        if (orgId == null) {
            return new DynamicObject[0];
        }
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter(INSPECTPRO, Collections.singletonList(Long.valueOf(orgId)), true);
        // Only id, the dimension entry and the setup entry are loaded, which is all score and the
        // voluation classes read from the scheme.
        return BusinessDataServiceHelper.load(INSPECTPRO, "id,promatchdimen,entryentity", filter.toArray());
    }

    /** 匹配上的维度数，不适用时为 -1 */
    private static int score(DynamicObject pro, DynamicObject setupRow, Map<String, String> values) {
        // Counts dimensions where the scheme sets a value equal to the bill's; e.g. setup values
        // {material 5, supplier blank, lot 7} against bill {5, 9, 7} score 2, and a lot of 8 gives
        // -1.
        int score = 0;
        for (DynamicObject dimenRow : pro.getDynamicObjectCollection("promatchdimen")) {
            DynamicObject dimen = dimenRow.getDynamicObject("fbasedataid");
            // Dimension rows without base data are ignored and neither add to nor reject the
            // score.
            if (dimen == null) {
                continue;
            }
            String dimenId = String.valueOf(dimen.getPkValue());
            String proField = dimen.getString("profield");
            // A field on the setup row wins over the scheme header; a field on neither counts as
            // blank.
            Object proValue = setupRow.getDataEntityType().getProperty(proField) != null ? setupRow.get(proField)
                    : pro.getDataEntityType().getProperty(proField) != null ? pro.get(proField) : null;
            // This runs before the blank check, so a dimension the bill type does not map rejects
            // the row even if the scheme leaves it blank.
            if (!values.containsKey(dimenId)) {
                return -1;
            }
            if (pk(proValue) == null) {
                continue;
            }
            // A bill value of null never equals a set scheme value, so a scheme that constrains a
            // dimension rejects bills that lack it.
            if (!Objects.equals(pk(proValue), values.get(dimenId))) {
                return -1;
            }
            score++;
        }
        return score;
    }

    private static String pk(Object value) {
        // Base data compares by primary key, and null or "" becomes null; e.g. 5L gives "5".
        Object key = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        return key == null || "".equals(key) ? null : String.valueOf(key);
    }

    /**
     * 手工选择检验方案：为第一个所选行打开检验方案设置行的列表（单选），只列检验组织可用、维度与该行相符的设置行，
     * 关闭时回调 inspectpro；未选行时提示
     */
    public static void selectInspectPro(IFormView view, IDataModel model, IFormPlugin plugin, int[] selectRows, InspectDealArgs args) {
        if (selectRows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择需要匹配检验方案的行。", "InspectProMatchHelper_0", "qmc-qcbd-business"));
            return;
        }
        // The picked rows come back as list selections read in updateInspectPro.
        ListShowParameter parameter = ShowFormHelper.createShowListForm(INSPECTPRO, false, 2, true);
        // Selecting on entryentity makes each returned row carry the setup row's entry key, which
        // updateInspectPro reads through getEntryPrimaryKeyValue.
        parameter.setSelectedEntity("entryentity");
        DynamicObject bill = args.getBillData();
        // Only the first selected row's dimension values drive the filter; other selected rows are
        // not considered.
        Map<String, String> values = dimenValues(bill, bill.getDynamicObjectCollection(args.getVoluationKeyModel().getEntryKey()).get(selectRows[0]));
        List<Object> setupIds = new ArrayList<>();
        applicableRows(values, inspectOrgId(bill, args.getVoluationKeyModel())).keySet().forEach(row -> setupIds.add(row.getPkValue()));
        parameter.getListFilterParameter().setFilter(new QFilter("entryentity.id", "in", setupIds));
        // The plugin's closed callback receives the action id inspectpro, which is where
        // updateInspectPro is reached.
        parameter.setCloseCallBack(new CloseCallBack(plugin, "inspectpro"));
        view.showForm(parameter);
    }

    /**
     * 所选的检验方案设置行写入第一个所选行；未选时不改动
     */
    public static void updateInspectPro(ClosedCallBackEvent event, int[] selectRows, InspectDealArgs args) {
        Object returnData = event.getReturnData();
        // A non-list return value, an empty selection or no bill row selected all leave the bill
        // unchanged.
        if (!(returnData instanceof ListSelectedRowCollection) || ((ListSelectedRowCollection) returnData).isEmpty() || selectRows.length == 0) {
            return;
        }
        ListSelectedRow selected = ((ListSelectedRowCollection) returnData).get(0);
        // The whole scheme is loaded by the list row's primary key, and the setup row is found by
        // comparing entry keys as strings.
        DynamicObject pro = BusinessDataServiceHelper.loadSingle(selected.getPrimaryKeyValue(), INSPECTPRO);
        // A missing scheme iterates an empty collection, so nothing is written.
        for (DynamicObject setupRow : pro == null ? new DynamicObjectCollection(null, null) : pro.getDynamicObjectCollection("entryentity")) {
            if (String.valueOf(setupRow.getPkValue()).equals(String.valueOf(selected.getEntryPrimaryKeyValue()))) {
                args.getFactory().voluation(args, selectRows[0], setupRow);
            }
        }
    }

    /**
     * 部门是否属于检验组织的行政部门（按组织缓存于 deptsOfOrg）；无部门、或组织没有行政部门时为真
     */
    public static boolean isContainDept(DynamicObject inspectOrg, DynamicObject dept, Map<Long, List<Long>> deptsOfOrg) {
        if (dept == null) {
            return true;
        }
        // The org key goes through toString and Long.valueOf, so it must be numeric.
        Long orgId = Long.valueOf(inspectOrg.getPkValue().toString());
        // The caller's map caches departments per org, so repeated checks for one org query only
        // once; the caller owns the map's lifetime.
        List<Long> deptIds = deptsOfOrg.computeIfAbsent(orgId,
                id -> OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList(id), true));
        // An org with no admin departments places no restriction on the department.
        return deptIds.isEmpty() || deptIds.contains(Long.valueOf(dept.getPkValue().toString()));
    }

    /**
     * 人员是否为检验组织的质检人员；无人员时为真
     */
    public static boolean isContainUser(DynamicObject inspectOrg, DynamicObject user) {
        if (user == null) {
            return true;
        }
        // Queries bos_user on every call with no caching; the result is true only when the user's
        // id passes the quality-org user filter.
        QFilter userFilter = UserUtil.getQualityOrgUserByOrgid(Long.valueOf(inspectOrg.getPkValue().toString()));
        return QueryServiceHelper.exists("bos_user", new QFilter[] {userFilter, new QFilter("id", "=", user.getPkValue())});
    }
}
