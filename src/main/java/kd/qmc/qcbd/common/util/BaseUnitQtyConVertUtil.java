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
        if (qty == null || materialId == null || unitId == null || baseUnit == null) {
            return BigDecimal.ZERO;
        }
        if (Objects.equals(unitId, DynamicObjDataUtil.getDynamicObjectPK(baseUnit))) {
            return qty;
        }
        String key = materialId + "_" + unitId;
        if (!cache.containsKey(key)) {
            QFilter filter = new QFilter("materialid", "=", materialId);
            filter.and("measureunitid", "=", unitId);
            DynamicObject[] convs = BusinessDataServiceHelper.load("bd_multimeasureunit", "id,numerator,denominator",
                    filter.toArray());
            cache.put(key, convs.length == 0 ? null : convs[0]);
        }
        DynamicObject conv = cache.get(key);
        if (conv == null || conv.getBigDecimal("denominator").signum() == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal baseQty = qty.multiply(conv.getBigDecimal("numerator")).divide(conv.getBigDecimal("denominator"), 10,
                RoundingMode.HALF_UP);
        return new BigDecimal(baseQty.stripTrailingZeros().toPlainString());
    }
}
