/*
 * Computes sampling results from a sampling scheme and a batch quantity. getSampleInfo finds the
 * batch range row with getBatchRow and takes Ac and Re from it. It asks getSampleSize for the raw
 * size by sampling type, rounds it with round, and caps the final sample quantity at the batch.
 * setCKProjectSampleRow copies the result onto a project row.
 */
package kd.qmc.qcbd.business.helper.inspectexecute;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.qmc.qcbd.common.enums.SamplingTypeEnum;
import kd.qmc.qcbd.common.model.inspbill.project.CkSampleCaleModel;
import kd.qmc.qcbd.common.model.inspbill.project.CkSampleCaleResModel;
import kd.qmc.qcbd.common.util.BigDecimalUtil;
import kd.qmc.qcbd.common.util.CalculatorEval;

/**
 * 检验单抽样计算：由抽样方案与批量得出样本量、最终抽样数量、接收数与拒收数
 */
public class InspectBillSampleHelper {

    /** 样本数取整规则：向上取整 */
    public static final String RULE_UP = "1";
    /** 样本数取整规则：四舍五入 */
    public static final String RULE_HALF_UP = "2";
    /** 样本数取整规则：向下取整 */
    public static final String RULE_DOWN = "3";

    /**
     * 按批量所在的批量区间行（receiveinfoentity）取样（见 getSampleSize，算不出时为 0）。样本量按规则取整，最终抽样数量
     * 不超过批量。Ac、Re 取该行的 acstr、re（非数值为 0）。无方案时结果为 0。
     */
    public static CkSampleCaleResModel getSampleInfo(CkSampleCaleModel model) {
        CkSampleCaleResModel res = new CkSampleCaleResModel();
        DynamicObject scheme = model.getSampeSchemObj();
        res.setSampleSchemObj(scheme);
        // With no scheme, only the null scheme is set on the result.
        if (scheme == null) {
            return res;
        }
        BigDecimal qty = model.getQty();
        // With no matching range row, Ac, Re and the accept row stay unset, and only full
        // inspection still yields a size.
        DynamicObject row = getBatchRow(scheme, qty);
        if (row != null) {
            res.setAcceptyObj(row);
            res.setAcceptyQty(number(row.getString("acstr")));
            res.setRejQty(number(row.getString("re")));
        }
        BigDecimal sampleSize = getSampleSize(scheme, row, qty);
        // A size that cannot be computed becomes 0 before rounding.
        sampleSize = round(sampleSize == null ? BigDecimal.ZERO : sampleSize, model.getRule());
        res.setSampleSize(sampleSize);
        // The cap applies only to a positive batch, e.g. batch 8 with size 13 gives 8; batch 0
        // keeps the size.
        res.setRinsQty(qty.signum() > 0 && sampleSize.compareTo(qty) > 0 ? round(qty, model.getRule()) : sampleSize);
        return res;
    }

    /**
     * 批量区间行给出的样本量（未取整）：全检为批量；百分比（或自定义检验的 B 规则）为批量乘百分比；自定义（或自定义检验的
     * E 规则）为该行公式代入批量 N 之值；固定数量、AQL 表与自定义检验的 C、D 规则为该行样本量。算不出时为 null
     */
    public static BigDecimal getSampleSize(DynamicObject scheme, DynamicObject row, BigDecimal qty) {
        String samplingType = scheme.getString("samplingtype");
        // Full inspection returns the batch even when no range row matches.
        if (SamplingTypeEnum.FULL_INSPECTION.getValue().equals(samplingType)) {
            return qty;
        }
        if (row == null) {
            return null;
        }
        // The row rule is read only for custom inspection, so B to E letters are ignored for other
        // types.
        String rule = SamplingTypeEnum.CUSTOM_INSPECTION.getValue().equals(samplingType) ? row.getString("inspectionrule") : null;
        if (SamplingTypeEnum.PERCENTAGE.getValue().equals(samplingType) || "B".equals(rule)) {
            // Dividing by 100 always terminates, so the unscaled divide cannot throw; e.g. 200 × 5
            // / 100 = 10.
            return qty.multiply(row.getBigDecimal("samppercentage")).divide(BigDecimal.valueOf(100));
        }
        if (SamplingTypeEnum.CUSTOM.getValue().equals(samplingType) || "E".equals(rule)) {
            String formula = row.getString("formula");
            // Every N in the formula is replaced by the batch, e.g. "N*0.1" with a batch of 200
            // becomes "200*0.1".
            return StringUtils.isEmpty(formula) ? null : new CalculatorEval(formula.replace("N", qty.toPlainString())).parse();
        }
        if (SamplingTypeEnum.FIXED_QUANTITY.getValue().equals(samplingType) || SamplingTypeEnum.GB_2828.getValue().equals(samplingType)
                || SamplingTypeEnum.ZERO_AQL.getValue().equals(samplingType) || "C".equals(rule) || "D".equals(rule)) {
            return row.getBigDecimal("samplingsize");
        }
        return null;
    }

    /**
     * 批量所在的批量区间行（receiveinfoentity）：起始值不大于批量，截止值为空或不小于批量；没有时为 null
     */
    public static DynamicObject getBatchRow(DynamicObject scheme, BigDecimal qty) {
        for (DynamicObject row : scheme.getDynamicObjectCollection("receiveinfoentity")) {
            // Both bounds are inclusive and the first matching row wins; e.g. rows [1,50] and
            // [51,open] give the first row for 50 and the second for 80.
            if (qty.compareTo(row.getBigDecimal("batchinitialvalue")) >= 0
                    && (row.get("batchcutoffvalue") == null || qty.compareTo(row.getBigDecimal("batchcutoffvalue")) <= 0)) {
                return row;
            }
        }
        return null;
    }

    /**
     * 把抽样结果写入检验项目行（不触发界面事件）：本次抽样数量与接收数（项目的抽样方案不变）
     */
    public static void setCKProjectSampleRow(DynamicObject matEntry, DynamicObject projEntry, CkSampleCaleResModel res) {
        // Only the sample quantity and the accept quantity are set.
        projEntry.set("projsampqty", res.getRinsQty());
        projEntry.set("projacceptqty", res.getAcceptyQty());
    }

    /** 样本数按取整规则取整（默认向上取整） */
    public static BigDecimal round(BigDecimal value, String rule) {
        // Any other rule, including null, rounds up; e.g. 12.5 gives 13 up, 13 half-up and 12
        // down.
        RoundingMode mode = RULE_DOWN.equals(rule) ? RoundingMode.DOWN
                : RULE_HALF_UP.equals(rule) ? RoundingMode.HALF_UP : RoundingMode.UP;
        return value.setScale(0, mode);
    }

    /** 接收数、拒收数等文本的数值；不是数值时为 0 */
    static BigDecimal number(Object value) {
        // Text that is not numeric, such as a blank, yields 0; numeric text is trimmed before
        // parsing.
        return value != null && BigDecimalUtil.stringIsDouble(value.toString()) ? new BigDecimal(value.toString().trim()) : BigDecimal.ZERO;
    }
}
