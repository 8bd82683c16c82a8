package kd.qmc.qcbd.common.util;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Users of the quality inspection.
 */
public class UserUtil {

    /**
     * The filter of the users (bos_user) who are operators of an audited, enabled quality business group
     * (qcbd_qualityorg) of the org.
     */
    public static QFilter getQualityOrgUserByOrgid(Long orgId) {
        QFilter groupFilter = new QFilter("createorg", "=", orgId).and("status", "=", "C").and("enable", "=", "1");
        List<Object> userIds = QueryServiceHelper.query("qcbd_qualityorg", "entryentity.operator operator",
            groupFilter.toArray()).stream().map(row -> row.get("operator")).filter(id -> id != null).distinct()
            .collect(Collectors.toList());
        return new QFilter("id", "in", userIds);
    }

    /**
     * The ids of the same users, looked up once per org in the cache; an empty list when there are none.
     */
    public static List<Long> getQualityOrgUserByOrgid(Long orgId, Map<Long, List<Long>> cache) {
        return cache.computeIfAbsent(orgId, id -> QueryServiceHelper.query("bos_user", "id", getQualityOrgUserByOrgid(id).toArray())
            .stream().map(row -> row.getLong("id")).collect(Collectors.toList()));
    }
}
