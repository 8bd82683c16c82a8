/*
 * Static checks and fix-ups used while validating imported bill rows; each method stands alone.
 * getMatrialCfgInfos loads the inspection configs referenced by the rows once and builds a map
 * from config id to business type ids, which matCfgCheck then consults per row. The other methods
 * test base data enablement, location membership and org freeze, fill a row's base quantity, or
 * fill an empty org field from the raw import data.
 */
package kd.qmc.qcbd.business.commonmodel.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.qmc.qcbd.common.util.BaseUnitQtyConVertUtil;
import kd.qmc.qcbd.common.util.DynamicObjDataUtil;

/**
 * 引入校验的通用方法
 */
public class ImportUtil {

    /**
     * 基础资料是否可用：为空时无需校验；有启用标记（enable）的须已启用
     */
    public static boolean available(DynamicObject baseData) {
        // Null data and data with no enable value both count as available; only an explicit false
        // fails.
        return baseData == null || baseData.get("enable") == null || baseData.getBoolean("enable");
    }

    /**
     * 物料质检信息是否配置了该业务类型
     *
     * @param cfgInfos 物料质检信息id -> 业务类型id（见 getMatrialCfgInfos）
     */
    public static boolean matCfgCheck(DynamicObject materialCfg, DynamicObject bizType, Map<Long, Set<Long>> cfgInfos) {
        // A missing config or business type counts as not configured, unlike available, where null
        // passes.
        if (materialCfg == null || bizType == null) {
            return false;
        }
        Set<Long> bizTypeIds = cfgInfos.get(materialCfg.getLong("id"));
        // A config absent from the map, because it belongs to another org or was not referenced,
        // yields false.
        return bizTypeIds != null && bizTypeIds.contains(bizType.getLong("id"));
    }

    /**
     * 分录所用的物料质检信息（bd_inspect_cfg）中属于该组织（使用组织）的，各自配置的业务类型（分录 inspecttype）
     */
    public static Map<Long, Set<Long>> getMatrialCfgInfos(DynamicObjectCollection rows, String cfgKey, long orgId) {
        Map<Long, Set<Long>> cfgInfos = new HashMap<>(16);
        // Empty input returns an empty mutable map without querying.
        if (rows == null || rows.isEmpty()) {
            return cfgInfos;
        }
        // A set means each config is loaded once, however many rows share it.
        Set<Object> cfgIds = new HashSet<>();
        for (DynamicObject row : rows) {
            DynamicObject cfg = row.getDynamicObject(cfgKey);
            if (cfg != null) {
                cfgIds.add(cfg.getPkValue());
            }
        }
        DynamicObject[] cfgs = BusinessDataServiceHelper.load("bd_inspect_cfg", "id,useorg,entryentity.inspecttype",
                new QFilter[]{new QFilter("id", "in", cfgIds)});
        for (DynamicObject cfg : cfgs) {
            DynamicObject createOrg = cfg.getDynamicObject("useorg");
            // Configs whose use org differs from orgId are left out of the map; both sides box to
            // Long, so values, not references, are compared.
            if (createOrg == null || !Objects.equals(createOrg.getLong("id"), orgId)) {
                continue;
            }
            Set<Long> bizTypeIds = new HashSet<>();
            for (DynamicObject row : cfg.getDynamicObjectCollection("entryentity")) {
                DynamicObject bizType = row.getDynamicObject("inspecttype");
                if (bizType != null) {
                    bizTypeIds.add(bizType.getLong("id"));
                }
            }
            // A config with no business type rows still maps to an empty set, so it is known but
            // matches no type.
            cfgInfos.put(cfg.getLong("id"), bizTypeIds);
        }
        return cfgInfos;
    }

    /**
     * 数量由单位折为物料基本单位的数量，写入行的 baseQtyField；换算行缓存于 unitCache
     */
    public static void countBaseQty(DynamicObject row, DynamicObject material, DynamicObject unit, BigDecimal qty, String baseQtyField,
            Map<String, DynamicObject> unitCache) {
        // Conversion and unit caching are delegated; material is dereferenced for its base unit,
        // so it must be non-null.
        row.set(baseQtyField, BaseUnitQtyConVertUtil.getQtyConvert(DynamicObjDataUtil.getDynamicObjectPK(material),
                DynamicObjDataUtil.getDynamicObjectPK(unit), qty, material.getDynamicObject("baseunit"), unitCache));
    }

    /**
     * 仓位是否属于该仓库（仓库分录 entryentity 的 location）
     */
    public static boolean locationCheck(DynamicObject warehouse, DynamicObject location) {
        // Locations are compared by primary key; location must be non-null, and a warehouse with
        // no entries gives false.
        for (DynamicObject row : warehouse.getDynamicObjectCollection("entryentity")) {
            DynamicObject rowLocation = row.getDynamicObject("location");
            if (rowLocation != null && Objects.equals(rowLocation.getPkValue(), location.getPkValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 分录行的组织、部门未取到时，按引入数据中该行的编码（或 id）取组织（bos_org）
     */
    public static void orgDealCache(ImportDataEventArgs e, int matRowIndex, DynamicObject row, String entryKey, String orgFieldKey) {
        Object rows = e.getSourceData().get(entryKey);
        // Returns early when the field already holds a value, or when the entry's source data is
        // not a list holding a map at matRowIndex.
        if (row.get(orgFieldKey) != null || !(rows instanceof List) || matRowIndex >= ((List<?>) rows).size()
                || !(((List<?>) rows).get(matRowIndex) instanceof Map)) {
            return;
        }
        Object value = ((Map<?, ?>) ((List<?>) rows).get(matRowIndex)).get(orgFieldKey);
        // A map value prefers id over number, e.g. {id: 10, number: "A01"} gives 10 and {number:
        // "A01"} gives "A01"; a plain value is used as it is.
        Object ref = value instanceof Map ? ((Map<?, ?>) value).get("id") != null ? ((Map<?, ?>) value).get("id")
                : ((Map<?, ?>) value).get("number") : value;
        if (ref != null && row.getDataEntityType().getProperty(orgFieldKey) != null) {
            // The property's convert turns the raw reference into the field's value; a null
            // reference or a missing property leaves the row unchanged.
            row.set(orgFieldKey, row.getDataEntityType().getProperty(orgFieldKey).convert(ref));
        }
    }

    /**
     * 组织（部门）是否已冻结（bos_org 的 isfreeze）
     */
    public static boolean unitOrgIsFreeze(long orgId) {
        // Loads the org on each call; a missing org counts as not frozen.
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        return org != null && org.getBoolean("isfreeze");
    }
}
