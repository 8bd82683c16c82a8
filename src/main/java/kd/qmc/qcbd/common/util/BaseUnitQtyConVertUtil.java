/*
 * Converts a quantity in one of a material's units to its base unit, using the material's
 * multi-unit conversion rows (one unit equals numerator/denominator base units). getQtyConvert
 * handles the shortcuts and a cache owned by the caller. getUnitConversion loads the conversion
 * row from the database.
 */
package kd.qmc.qcbd.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 按物料的多计量单位换算（bd_multimeasureunit：一个该单位折合 分子/分母 个基本单位）把数量折为基本单位数量
 */
public class BaseUnitQtyConVertUtil {

    /**
     * 数量由 unitId 折为基本单位 baseUnit：单位即基本单位时不变；无换算时为 0。换算行按 物料_单位 缓存于 cache
     */
    public static BigDecimal getQtyConvert(Long materialId, Long unitId, BigDecimal qty, DynamicObject baseUnit,
            Map<String, DynamicObject> cache) {
        // Any missing input yields zero, not null.
        if (qty == null || materialId == null || unitId == null || baseUnit == null) {
            return BigDecimal.ZERO;
        }
        // When the unit is the base unit, the quantity comes back unchanged without a lookup.
        if (Objects.equals(unitId, DynamicObjDataUtil.getDynamicObjectPK(baseUnit))) {
            return qty;
        }
        String key = materialId + "_" + unitId;
        // containsKey is used instead of get, so a null result (no conversion) is cached as well
        // and not loaded again for the same material and unit.
        if (!cache.containsKey(key)) {
            cache.put(key, getUnitConversion(materialId, unitId));
        }
        DynamicObject conv = cache.get(key);
        if (conv == null) {
            return BigDecimal.ZERO;
        }
        // Computes to ten decimals, half up, and then strips trailing zeros. For example, 3 with
        // numerator 1 and denominator 3 gives 1.0000000000, which becomes 1.
        BigDecimal baseQty = qty.multiply(conv.getBigDecimal("numerator")).divide(conv.getBigDecimal("denominator"), 10,
                RoundingMode.HALF_UP);
        return new BigDecimal(baseQty.stripTrailingZeros().toPlainString());
    }

    /**
     * 物料该单位的换算行（numerator、denominator）；没有换算或分母为 0 时为 null
     */
    public static DynamicObject getUnitConversion(Object materialId, Object unitId) {
        QFilter filter = new QFilter("materialid", "=", materialId);
        filter.and("measureunitid", "=", unitId);
        DynamicObject[] convs = BusinessDataServiceHelper.load("bd_multimeasureunit", "id,numerator,denominator", filter.toArray());
        // Only the first row found is used. A zero denominator is treated as no conversion, so
        // null is returned instead of a row that would divide by zero.
        return convs.length == 0 || convs[0].getBigDecimal("denominator").signum() == 0 ? null : convs[0];
    }
}
