/*
 * Splits a bill entry row's quantity evenly between the source row and the new rows. It derives
 * each share's base-unit quantity from the material's unit conversion and writes the results back.
 * getRowIndexQtyMapping computes a map from row index to quantities, using unitRate for the
 * conversion. setQtyValue then writes that map into the model and refreshes each field on the
 * view.
 */
package kd.qmc.qcbd.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.qmc.qcbd.common.model.BillEntryQtyModel;

/**
 * 分录拆行：源行数量在源行与新行间均分，基本数量按物料的计量单位换算，尾差留在源行
 */
public class BillEntryRowOpUtil {

    /**
     * 各行（源行与新行）的数量与基本数量；源行数量为空或不大于0时为空。除不尽的尾差留在源行
     */
    public static Map<Integer, BillEntryQtyModel> getRowIndexQtyMapping(DynamicObjectCollection rows, String qtyKey,
            String materialKey, String unitKey, String baseUnitKey, Integer srcRow, List<Integer> newRows) {
        Map<Integer, BillEntryQtyModel> mapping = new HashMap<>(16);
        DynamicObject src = rows.get(srcRow);
        BigDecimal qty = src.getBigDecimal(qtyKey);
        if (qty == null || qty.compareTo(BigDecimal.ZERO) <= 0) {
            return mapping;
        }
        // Each share is rounded down at the quantity's scale, with a minimum of 2, so the shares
        // never exceed the total. For example, 10 split across three rows gives 3.33 per row.
        BigDecimal share = qty.divide(BigDecimal.valueOf(newRows.size() + 1L), Math.max(qty.scale(), 2), RoundingMode.DOWN);
        BigDecimal rate = unitRate(src.getDynamicObject(materialKey), src.getDynamicObject(unitKey), src.getDynamicObject(baseUnitKey));
        int scale = share.scale();
        BigDecimal baseShare = share.multiply(rate).setScale(scale, RoundingMode.HALF_UP);
        BigDecimal others = BigDecimal.valueOf(newRows.size());
        // The source row takes the remainder: 10 − 3.33 × 2 = 3.34.
        BigDecimal srcQty = qty.subtract(share.multiply(others));
        // The source row's base quantity is the whole quantity converted minus the new rows' base
        // shares, so all base quantities add up to the converted total. For example, with rate 2:
        // 20.00 − 6.66 × 2 = 6.68.
        BigDecimal srcBaseQty = qty.multiply(rate).setScale(scale, RoundingMode.HALF_UP).subtract(baseShare.multiply(others));
        mapping.put(srcRow, new BillEntryQtyModel(srcQty, srcBaseQty));
        for (Integer newRow : newRows) {
            // Every new row gets the same share and base share.
            mapping.put(newRow, new BillEntryQtyModel(share, baseShare));
        }
        return mapping;
    }

    /**
     * 写入各行的数量与基本数量
     */
    public static void setQtyValue(IFormView view, IDataModel model, Integer srcRow, List<Integer> newRows,
            Map<Integer, BillEntryQtyModel> mapping, String qtyKey, String baseQtyKey) {
        // Only rows in the mapping are written, so an empty mapping (source quantity null or not
        // positive) changes nothing.
        for (Map.Entry<Integer, BillEntryQtyModel> rowQty : mapping.entrySet()) {
            model.setValue(qtyKey, rowQty.getValue().getQty(), rowQty.getKey());
            model.setValue(baseQtyKey, rowQty.getValue().getBaseQty(), rowQty.getKey());
            view.updateView(qtyKey, rowQty.getKey());
            view.updateView(baseQtyKey, rowQty.getKey());
        }
    }

    /**
     * 单位到基本单位（行上未填时取物料的基本单位）的换算率：同一单位为1，否则取物料多计量单位的分子/分母；没有换算关系时为1
     */
    private static BigDecimal unitRate(DynamicObject material, DynamicObject unit, DynamicObject baseUnit) {
        // A row without a base unit falls back to the material's baseunit.
        if (baseUnit == null && material != null) {
            baseUnit = material.getDynamicObject("baseunit");
        }
        // Rate 1 is returned when any object is still missing or when the unit equals the base
        // unit.
        if (material == null || unit == null || baseUnit == null || unit.getPkValue().equals(baseUnit.getPkValue())) {
            return BigDecimal.ONE;
        }
        Object masterId = material.get("masterid");
        // The lookup uses the master material. A masterid object gives its key, and a missing or
        // "0" masterid falls back to the material's own key.
        Object materialId = masterId instanceof DynamicObject ? ((DynamicObject) masterId).getPkValue()
                : masterId == null || "0".equals(masterId.toString()) ? material.getPkValue() : masterId;
        DynamicObject conversion = BaseUnitQtyConVertUtil.getUnitConversion(materialId, unit.getPkValue());
        if (conversion == null) {
            return BigDecimal.ONE;
        }
        // The rate is kept to ten decimals, half up. For example, numerator 1 and denominator 3
        // give 0.3333333333.
        return conversion.getBigDecimal("numerator").divide(conversion.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP);
    }
}
