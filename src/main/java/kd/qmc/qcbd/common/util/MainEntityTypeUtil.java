/*
 * Widens a list of entity numbers with every entity object whose metadata inheritance path names
 * one of them; the given numbers come first and each entity appears once.
 */
package kd.qmc.qcbd.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 实体元数据的工具方法
 */
public class MainEntityTypeUtil {

    private MainEntityTypeUtil() {
    }

    /**
     * 给定的实体，加上实体对象中继承（直接或间接）自它们的实体
     */
    public static List<String> getInheritChildNumberLst(String[] numbers) {
        List<String> parents = Arrays.asList(numbers);
        List<String> result = new ArrayList<>(parents);
        for (DynamicObject entityObject : QueryServiceHelper.query("bos_entityobject", "number", null)) {
            String number = entityObject.getString("number");
            // Skips the given numbers and entities already added, so none is listed twice.
            if (result.contains(number)) {
                continue;
            }
            MainEntityType entityType;
            try {
                entityType = EntityMetadataCache.getDataEntityType(number);
            } catch (Exception e) {
                // 没有元数据的实体对象不是继承的实体
                continue;
            }
            // The inherit path is a comma-separated list of ancestors, so both direct and indirect
            // children are matched.
            if (Arrays.stream(entityType.getInheritPath().split(",")).anyMatch(parents::contains)) {
                result.add(number);
            }
        }
        return result;
    }
}
