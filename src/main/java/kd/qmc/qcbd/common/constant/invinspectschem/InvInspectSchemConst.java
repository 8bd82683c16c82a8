package kd.qmc.qcbd.common.constant.invinspectschem;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * Texts and dimensions of the inventory inspection scheme (qcbd_invimpschem).
 */
public class InvInspectSchemConst {

    private static final String SYSTEM_TYPE = "qmc-qcbd-common";

    /** The split reason "inspection org": the scheme's own quaorg. */
    public String getQuaorgSplit() {
        return ResManager.loadKDString("质检组织", "InvInspectSchemConst_0", SYSTEM_TYPE);
    }

    /** The split reason "material". */
    public String getMaterialSplit() {
        return ResManager.loadKDString("物料", "InvInspectSchemConst_1", SYSTEM_TYPE);
    }

    /**
     * The dimension fields of the real-time inventory (im_inv_realbalance) with their captions, in order, the
     * quantity fields left out. The keys are split reasons the autoexec operation groups the inventory by.
     */
    public Map<String, LocaleString> getDymaccModelDimensionMapExcludeQty() {
        Map<String, LocaleString> dimensions = new LinkedHashMap<>(16);
        dimensions.put("warehouse", new LocaleString(ResManager.loadKDString("仓库", "InvInspectSchemConst_2", SYSTEM_TYPE)));
        dimensions.put("location", new LocaleString(ResManager.loadKDString("仓位", "InvInspectSchemConst_3", SYSTEM_TYPE)));
        dimensions.put("lotnum", new LocaleString(ResManager.loadKDString("批号", "InvInspectSchemConst_4", SYSTEM_TYPE)));
        dimensions.put("owner", new LocaleString(ResManager.loadKDString("货主", "InvInspectSchemConst_5", SYSTEM_TYPE)));
        dimensions.put("keeper", new LocaleString(ResManager.loadKDString("保管者", "InvInspectSchemConst_6", SYSTEM_TYPE)));
        dimensions.put("invstatus", new LocaleString(ResManager.loadKDString("库存状态", "InvInspectSchemConst_7", SYSTEM_TYPE)));
        dimensions.put("invtype", new LocaleString(ResManager.loadKDString("库存类型", "InvInspectSchemConst_8", SYSTEM_TYPE)));
        dimensions.put("biztime", new LocaleString(ResManager.loadKDString("入库日期", "InvInspectSchemConst_9", SYSTEM_TYPE)));
        return dimensions;
    }
}
