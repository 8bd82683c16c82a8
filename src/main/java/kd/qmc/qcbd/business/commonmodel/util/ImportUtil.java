package kd.qmc.qcbd.business.commonmodel.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 引入校验的通用方法
 */
public class ImportUtil {

    /**
     * 基础资料是否可用：为空时无需校验；有启用标记（enable）的须已启用
     */
    public static boolean available(DynamicObject baseData) {
        return baseData == null || baseData.get("enable") == null || baseData.getBoolean("enable");
    }

    /**
     * 物料质检信息是否配置了该业务类型
     *
     * @param cfgInfos 物料质检信息id -> 业务类型id（见 getMatrialCfgInfos）
     */
    public static boolean matCfgCheck(DynamicObject materialCfg, DynamicObject bizType, Map<Long, Set<Long>> cfgInfos) {
        if (materialCfg == null || bizType == null) {
            return false;
        }
        Set<Long> bizTypeIds = cfgInfos.get(materialCfg.getLong("id"));
        return bizTypeIds != null && bizTypeIds.contains(bizType.getLong("id"));
    }

    /**
     * 分录所用的物料质检信息（bd_inspect_cfg）中属于该组织（使用组织）的，各自配置的业务类型（分录 inspecttype）
     */
    public static Map<Long, Set<Long>> getMatrialCfgInfos(DynamicObjectCollection rows, String cfgKey, long orgId) {
        Map<Long, Set<Long>> cfgInfos = new HashMap<>(16);
        if (rows == null || rows.isEmpty()) {
            return cfgInfos;
        }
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
            cfgInfos.put(cfg.getLong("id"), bizTypeIds);
        }
        return cfgInfos;
    }
}
