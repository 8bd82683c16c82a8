/*
 * Gives quality bills that have no transaction type the default transaction type of their business
 * type. Selection walks the listed bill entities plus the entities MainEntityTypeUtil reports for
 * them, loads the bills whose transactype is null, and keeps a bill only if getDefaultTransacType
 * finds a match. repair calls the same lookup again and sets its result.
 */
package kd.qmc.qcbd.formplugin.repairtool.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.qmc.qcbd.common.util.MainEntityTypeUtil;

/**
 * 质检事务类型修复：质检单据（及继承它们的单据）没有事务类型时，取其业务类型的默认事务类型（按编码第一个）
 */
public class RepaireTransacTypeTask extends AbstractRepaireTask {

    private static final String[] BILLS = {"qcp_baddealpbill", "qcp_inspecpbill", "qcp_inspecapplypbill", "qcbd_joininspect", "qcbd_acceptrecord"};

    @Override
    protected List<DynamicObject> loadRepairData(Map<String, Object> params) {
        List<DynamicObject> data = new ArrayList<>();
        for (String entity : MainEntityTypeUtil.getInheritChildNumberLst(BILLS)) {
            for (DynamicObject bill : loadData(entity, "id,biztype,transactype", params, new QFilter("transactype", "is null", null))) {
                // A bill with no biztype, or whose business type has no default transaction type,
                // is left out.
                if (getDefaultTransacType(bill.getDynamicObject("biztype")) != null) {
                    data.add(bill);
                }
            }
        }
        return data;
    }

    @Override
    protected void repair(List<DynamicObject> data, Map<String, Object> params) {
        for (DynamicObject bill : data) {
            bill.set("transactype", getDefaultTransacType(bill.getDynamicObject("biztype")));
        }
    }

    /**
     * 业务类型的默认事务类型，没有时为 null
     */
    private DynamicObject getDefaultTransacType(DynamicObject bizType) {
        if (bizType == null) {
            return null;
        }
        // Results are sorted by number, so when several transaction types mark this business type
        // as default, the first by number wins.
        DynamicObject[] transacTypes = BusinessDataServiceHelper.load("qcbd_transactype", "id,number,entryentity.biztype,entryentity.isdefault",
            new QFilter[]{new QFilter("entryentity.biztype", "=", bizType.getPkValue())}, "number");
        for (DynamicObject transacType : transacTypes) {
            // The query matches when any entry row has the business type, so this check also
            // requires that same row to be flagged isdefault.
            if (transacType.getDynamicObjectCollection("entryentity").stream().anyMatch(row -> row.getBoolean("isdefault")
                    && row.getDynamicObject("biztype") != null && bizType.getPkValue().equals(row.getDynamicObject("biztype").getPkValue()))) {
                return transacType;
            }
        }
        return null;
    }
}
