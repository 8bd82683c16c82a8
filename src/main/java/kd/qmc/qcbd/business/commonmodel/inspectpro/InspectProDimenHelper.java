/*
 * Maps inspection plan match dimensions to the fields that carry them on a given bill entity.
 * getBillFieldMap loads every inspection field map record and keeps those whose calfield dimension
 * the transaction type allows; a type that names no dimensions allows all of them. For each entry
 * row whose entityobject number equals the entity id, it records the row's billfield.
 * getBillFieldByType returns just the field names, and transacTypeDimens reads a type's allowed
 * dimension keys.
 */
package kd.qmc.qcbd.business.commonmodel.inspectpro;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 检验方案匹配维度：由检验项目字段映射得出各业务单据上承载各匹配维度的字段
 */
public class InspectProDimenHelper {

    /** 检验项目字段映射 */
    static final String FIELDMAP_ENTITY = "qcbd_inspectfieldmap";

    /**
     * 单据上作为检验方案匹配维度的字段；事务类型指定了匹配维度时只取这些维度
     */
    public static Collection<String> getBillFieldByType(String entityId, DynamicObject transacType) {
        // The field names come in the map's insertion order, and the same field can appear twice
        // when two dimensions map to it.
        return getBillFieldMap(entityId, transacType).values();
    }

    /**
     * 匹配维度（主键）到单据字段的映射
     */
    static Map<Object, String> getBillFieldMap(String entityId, DynamicObject transacType) {
        Set<Object> dimens = transacTypeDimens(transacType);
        Map<Object, String> fieldMap = new LinkedHashMap<>(16);
        // The empty filter array loads every mapping record on each call.
        DynamicObject[] maps = BusinessDataServiceHelper.load(FIELDMAP_ENTITY, "id,calfield,entryentity", new QFilter[0]);
        for (DynamicObject map : maps) {
            DynamicObject dimen = map.getDynamicObject("calfield");
            // An empty dimension set means no restriction, not that no dimension is allowed.
            if (dimen == null || (!dimens.isEmpty() && !dimens.contains(dimen.getPkValue()))) {
                continue;
            }
            for (DynamicObject row : map.getDynamicObjectCollection("entryentity")) {
                DynamicObject entity = row.getDynamicObject("entityobject");
                String billField = row.getString("billfield");
                if (entity != null && entityId.equals(entity.getString("number")) && billField != null && !billField.isEmpty()) {
                    // A later row for the same dimension and entity overwrites the earlier field,
                    // so the last matching row wins.
                    fieldMap.put(dimen.getPkValue(), billField);
                }
            }
        }
        return fieldMap;
    }

    /**
     * 事务类型指定的匹配维度（inspectdimen），未指定时为空
     */
    public static Set<Object> transacTypeDimens(DynamicObject transacType) {
        Set<Object> dimens = new HashSet<>(16);
        // A null type, or one without an inspectdimen property, gives an empty set instead of
        // failing.
        if (transacType != null && transacType.getDataEntityType().getProperty("inspectdimen") != null) {
            for (DynamicObject row : transacType.getDynamicObjectCollection("inspectdimen")) {
                DynamicObject dimen = row.getDynamicObject("fbasedataid");
                if (dimen != null) {
                    dimens.add(dimen.getPkValue());
                }
            }
        }
        return dimens;
    }
}
