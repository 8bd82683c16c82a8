/*
 * Recalculates inspection-project sampling quantities from each project's sampling scheme on the
 * material row, then brings the row's rinsqty to the largest requirement. getSampNumRule and
 * getUnit supply the rounding rule and unit that every sample calculation here and in
 * InspectCkvalHelper feeds to InspectBillSampleHelper.getSampleInfo.
 */
package kd.qmc.qcbd.business.helper.inspectexecute;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.qmc.qcbd.common.model.inspbill.project.CkSampleCaleModel;
import kd.qmc.qcbd.common.model.inspbill.project.CkSampleCaleResModel;

/**
 * 检验单与联合检验单共用的抽样数量处理
 */
public class InspectCommonHelper {

    /**
     * 重算物料行各检验项目的抽样数量（有抽样方案的项目；单据为联合检验时，联合检验项目不重算），
     * 再把物料行的复抽样数量（rinsqty）设为 rinsQty 与各项目抽样数量中的最大者。
     *
     * @param isInspectBill 是否检验单（检验单的联合检验项目数量来自联合检验单）
     */
    public static void updateSampAndProjSampQtyCommon(int row, IDataModel model, IFormView view, BigDecimal rinsQty,
            Boolean isInspectBill) {
        DynamicObjectCollection matRows = model.getEntryEntity("matintoentity");
        // Out-of-range rows are ignored.
        if (row < 0 || row >= matRows.size()) {
            return;
        }
        DynamicObject matRow = matRows.get(row);
        String rule = getSampNumRule(model);
        // Joint-inspection projects are protected only when the caller passes TRUE and the bill
        // header's joininspectflag is set.
        boolean joinBill = Boolean.TRUE.equals(isInspectBill) && model.getDataEntity().getBoolean("joininspectflag");
        BigDecimal maxQty = rinsQty == null ? BigDecimal.ZERO : rinsQty;
        DynamicObjectCollection projRows = matRow.getDynamicObjectCollection("inspsubentity");
        for (DynamicObject projRow : projRows) {
            DynamicObject projSamp = projRow.getDynamicObject("projsamp");
            // Projects without a scheme, or joint projects on such a bill, keep their quantity but
            // still count toward the maximum below.
            if (projSamp != null && !(joinBill && projRow.getBoolean("isjoininspect"))) {
                CkSampleCaleResModel res = InspectBillSampleHelper.getSampleInfo(
                        new CkSampleCaleModel(projSamp, matRow.getBigDecimal("materialqty"), getUnit(matRow), rule));
                InspectBillSampleHelper.setCKProjectSampleRow(matRow, projRow, res);
            }
            // Example: rinsQty 5 with projects at 8 and 3 gives 8. A null project quantity is not
            // handled here.
            maxQty = maxQty.max(projRow.getBigDecimal("projsampqty"));
        }
        model.updateEntryCache(projRows);
        view.updateView("inspsubentity");
        // compareTo treats 8 and 8.00 as equal, so no redundant write. rinsqty can also drop when
        // every value is below the current one.
        if (maxQty.compareTo(matRow.getBigDecimal("rinsqty")) != 0) {
            setRinsQty(row, model, maxQty);
        }
    }

    /**
     * 设置物料行的复抽样数量
     */
    public static void setRinsQty(int row, IDataModel model, BigDecimal rinsQty) {
        model.setValue("rinsqty", rinsQty, row);
    }

    /**
     * 样本数取整规则：单据质检事务类型的 sampnumrule，未设时向上取整
     */
    public static String getSampNumRule(IDataModel model) {
        return getSampNumRule(model.getDataEntity());
    }

    /**
     * 样本数取整规则：单据质检事务类型的 sampnumrule，未设时向上取整
     */
    public static String getSampNumRule(DynamicObject bill) {
        DynamicObject transacType = bill == null ? null : bill.getDynamicObject("transactype");
        String rule = transacType == null ? null : transacType.getString("sampnumrule");
        // A missing transaction type or an empty rule both fall back to RULE_UP.
        return rule == null || rule.isEmpty() ? InspectBillSampleHelper.RULE_UP : rule;
    }

    /**
     * 物料行的计量单位：检验单为 unitfield，联检通知单为 unit
     */
    static DynamicObject getUnit(DynamicObject matRow) {
        // Picks the field by whether the row type defines unitfield.
        return matRow.getDynamicObject(matRow.getDataEntityType().getProperty("unitfield") != null ? "unitfield" : "unit");
    }
}
