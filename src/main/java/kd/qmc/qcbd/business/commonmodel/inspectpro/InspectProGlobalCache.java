/*
 * Keeps, per instance, a map from a dimension key string to the matched setup row. A key stored
 * with a null row records that matching was tried and found nothing, so callers use contains, not
 * get, to tell a miss from an unseen key.
 */
package kd.qmc.qcbd.business.commonmodel.inspectpro;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一次事件内的检验方案匹配缓存：按维度取值记下匹配到的方案设置行（未匹配记为 null）
 */
public class InspectProGlobalCache {

    private final Map<String, DynamicObject> matchedRows = new HashMap<>(16);

    boolean contains(String dimenKey) {
        return matchedRows.containsKey(dimenKey);
    }

    DynamicObject get(String dimenKey) {
        return matchedRows.get(dimenKey);
    }

    void put(String dimenKey, DynamicObject setupRow) {
        matchedRows.put(dimenKey, setupRow);
    }
}
