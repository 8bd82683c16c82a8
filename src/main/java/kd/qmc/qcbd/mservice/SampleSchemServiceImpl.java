/*
 * Computes the sample quantity for a material quantity from a sampling scheme and returns it in
 * the transaction unit. The scheme and its batch row for the quantity give the sample size. When
 * the units differ, that size is converted through base-unit rates, then rounded if a rule is
 * given, and returned with trailing zeros stripped. A missing sampleid or quantity, scheme, sample
 * size or unit rate makes the result null.
 */
package kd.qmc.qcbd.mservice;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.qmc.qcbd.business.helper.inspectexecute.InspectBillSampleHelper;
import kd.qmc.qcbd.common.util.BaseUnitQtyConVertUtil;

/**
 * 抽样方案服务：按抽样方案取送检数量的抽样数，并由来源单位换算到交易单位
 */
public class SampleSchemServiceImpl {

    /**
     * 参数 materialid、materialqty、srcunitid、tranunitid、sampleid，及取整规则 rule（可无）；算不出时为 null
     */
    public JSONObject getTransSampleQty(Map<String, Object> paras) {
        Object sampleId = paras.get("sampleid");
        // materialqty has to be a BigDecimal, because any other type fails the cast.
        BigDecimal materialQty = (BigDecimal) paras.get("materialqty");
        if (null == sampleId || null == materialQty) {
            return null;
        }
        DynamicObject[] schemes = BusinessDataServiceHelper.load("qcbd_sampscheme",
                "id,samplingtype,receiveinfoentity.batchinitialvalue,receiveinfoentity.batchcutoffvalue,"
                        + "receiveinfoentity.inspectionrule,receiveinfoentity.samppercentage,receiveinfoentity.samplingsize,"
                        + "receiveinfoentity.formula",
                new QFilter("id", "=", sampleId).toArray());
        // The scheme, together with the row that getBatchRow returns for materialQty, goes to
        // getSampleSize; when no scheme is found the size is null.
        BigDecimal sampleQty = schemes.length == 0 ? null
                : InspectBillSampleHelper.getSampleSize(schemes[0], InspectBillSampleHelper.getBatchRow(schemes[0], materialQty), materialQty);
        if (null == sampleQty) {
            return null;
        }
        Object materialId = paras.get("materialid");
        Object srcUnitId = paras.get("srcunitid");
        Object tranUnitId = paras.get("tranunitid");
        // Equal unit ids, including both null, skip the conversion and its rate lookups.
        if (!Objects.equals(srcUnitId, tranUnitId)) {
            BigDecimal srcRate = getUnitRate(materialId, srcUnitId);
            BigDecimal tranRate = getUnitRate(materialId, tranUnitId);
            if (null == srcRate || null == tranRate) {
                return null;
            }
            // Both rates are base units per one unit, so qty × srcRate ÷ tranRate converts from
            // source units to transaction units, kept to 10 decimals. Example: 5 boxes of 12 base
            // units into the base unit (rate 1) give 5 × 12 ÷ 1 = 60.
            sampleQty = sampleQty.multiply(srcRate).divide(tranRate, 10, RoundingMode.HALF_UP);
        }
        Object rule = paras.get("rule");
        if (null != rule && !rule.toString().isEmpty()) {
            // Rounding happens after conversion, so the rule applies to the quantity in
            // transaction units.
            sampleQty = InspectBillSampleHelper.round(sampleQty, rule.toString());
        }
        JSONObject result = new JSONObject(true);
        result.put("materialid", materialId);
        // stripTrailingZeros followed by toPlainString removes the scale padding without
        // scientific notation, so 60.0000000000 becomes 60.
        result.put("sampleqty", new BigDecimal(sampleQty.stripTrailingZeros().toPlainString()));
        result.put("unitid", tranUnitId);
        return result;
    }

    /**
     * 一个该单位折合多少基本单位：基本单位为 1，其余取物料的多计量单位换算（分子/分母）；无换算为 null
     */
    private BigDecimal getUnitRate(Object materialId, Object unitId) {
        if (null == materialId || null == unitId) {
            return null;
        }
        DynamicObject[] materials = BusinessDataServiceHelper.load("bd_material", "id,baseunit",
                new QFilter("id", "=", materialId).toArray());
        DynamicObject baseUnit = materials.length == 0 ? null : materials[0].getDynamicObject("baseunit");
        // Unit ids are compared as strings, so a Long pk and a String id with the same digits
        // match.
        if (null != baseUnit && baseUnit.getPkValue().toString().equals(unitId.toString())) {
            return BigDecimal.ONE;
        }
        DynamicObject conv = BaseUnitQtyConVertUtil.getUnitConversion(materialId, unitId);
        if (null == conv) {
            return null;
        }
        // The rate is numerator divided by denominator, to 10 decimals, rounded half up; numerator
        // 12 and denominator 1 give 12.
        return conv.getBigDecimal("numerator").divide(conv.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP);
    }
}
