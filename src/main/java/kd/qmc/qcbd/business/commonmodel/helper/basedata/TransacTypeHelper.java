/*
 * Looks up and compares quality transaction types. getFirstDefaultTransacType loads the enabled
 * types that have an entry for the business type, sorts them by number, and keeps those with no
 * creating org or with this org. It then returns the first type whose entry for that business type
 * is flagged default. isChangeDimenOfTransacType compares the match dimension key sets that
 * InspectProDimenHelper reads from two types.
 */
package kd.qmc.qcbd.business.commonmodel.helper.basedata;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.qmc.qcbd.business.commonmodel.inspectpro.InspectProDimenHelper;

/**
 * 质检事务类型（qcbd_transactype）：分录行为适用的业务类型，行上可标记为该业务类型的默认事务类型
 */
public class TransacTypeHelper {

    private static final String ENTITY = "qcbd_transactype";

    /**
     * 组织与业务类型的第一个默认事务类型（按编码），没有时为 null。适用于组织：未指定创建组织，或创建组织即该组织
     */
    public static DynamicObject getFirstDefaultTransacType(Long orgId, Long bizTypeId) {
        QFilter filter = new QFilter("entryentity.biztype", "=", bizTypeId);
        filter.and(new QFilter("enable", "=", true));
        DynamicObject[] types = BusinessDataServiceHelper.load(ENTITY, "id,number,createorg,enable,entryentity.biztype,entryentity.isdefault",
                new QFilter[]{filter});
        // Sorting comes before filtering, so among several defaults the smallest number wins:
        // defaults T02 and T01 give T01. The entry check is repeated in memory because the query
        // only requires some entry with the business type, not that this same entry is the default
        // one.
        return Arrays.stream(types).sorted(Comparator.comparing(type -> type.getString("number")))
                .filter(type -> type.getDynamicObject("createorg") == null || Objects.equals(type.getDynamicObject("createorg").getPkValue(), orgId))
                .filter(type -> type.getDynamicObjectCollection("entryentity").stream().anyMatch(row -> row.getBoolean("isdefault")
                        && row.getDynamicObject("biztype") != null && Objects.equals(row.getDynamicObject("biztype").getPkValue(), bizTypeId)))
                .findFirst().orElse(null);
    }

    /**
     * 两个事务类型的检验方案匹配维度（inspectdimen）是否不同；原事务类型为空时，新事务类型指定了维度即为不同
     */
    public static boolean isChangeDimenOfTransacType(DynamicObject oldType, DynamicObject newType) {
        // Each side becomes a set of dimension keys. A null type or one without dimensions gives
        // an empty set, so two such types count as unchanged.
        return !InspectProDimenHelper.transacTypeDimens(oldType).equals(InspectProDimenHelper.transacTypeDimens(newType));
    }
}
