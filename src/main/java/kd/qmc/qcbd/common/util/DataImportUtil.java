/*
 * Checks and fills import data. dateCheck bounds dates, and addKeyId resolves a base-data
 * reference to its primary key through a cache the caller keeps. The cancelAfterImport overloads
 * cancel a bill before or after import with messages.
 */
package kd.qmc.qcbd.common.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 引入数据的通用校验
 */
public class DataImportUtil {

    /** 日期字段可录入的范围 */
    private static final Date MIN_DATE = new GregorianCalendar(1900, Calendar.JANUARY, 1).getTime();
    /**
     * The upper bound is the last second of 2100-12-31 in the default time zone, so the whole last
     * day counts.
     */
    private static final Date MAX_DATE = new GregorianCalendar(2100, Calendar.DECEMBER, 31, 23, 59, 59).getTime();

    /**
     * 日期是否在可录入的范围内（1900-01-01 至 2100-12-31）
     */
    public static boolean dateCheck(Date date) {
        return !date.before(MIN_DATE) && !date.after(MAX_DATE);
    }

    /**
     * 给引入数据中按编码（或名称）录入的基础资料补上主键：同编码的资料中取创建组织为该组织的，否则取不分组织的（无创建组织）。
     * 找不到时不改动；一次引入内的查询结果记在 cache 里。
     */
    public static void addKeyId(Map<String, Object> baseDataMap, String orgNumber, String entityId,
        Map<Object, Object> cache) {
        if (baseDataMap == null || baseDataMap.get("id") != null) {
            return;
        }
        Object number = baseDataMap.get("number");
        // The number is preferred; the name is used only when there is no number.
        String field = number == null ? "name" : "number";
        Object value = number == null ? baseDataMap.get("name") : number;
        if (value == null) {
            return;
        }
        // The key holds entity, org, field and value, so the same code in another entity or org is
        // queried separately. A miss is cached as null and not queried again.
        String key = String.join("|", entityId, orgNumber, field, value.toString());
        if (!cache.containsKey(key)) {
            Object id = null;
            for (DynamicObject row : QueryServiceHelper.query(entityId, "id, createorg.number orgnumber",
                new QFilter(field, "=", value).toArray())) {
                String rowOrg = row.getString("orgnumber");
                // A record of the given org wins at once; until then the first record with no
                // creating org is kept. For example, records (orgB, 1), (none, 2), (orgA, 3) give
                // 3 for orgA and 2 for orgC.
                if (orgNumber != null && orgNumber.equals(rowOrg)) {
                    id = row.get("id");
                    break;
                }
                if (id == null && (rowOrg == null || rowOrg.isEmpty())) {
                    id = row.get("id");
                }
            }
            cache.put(key, id);
        }
        if (cache.get(key) != null) {
            baseDataMap.put("id", cache.get(key));
        }
    }

    /**
     * 引入前取消该单据的引入，提示信息记在引入数据的第 row 行；无信息时不做什么
     */
    public static void cancelAfterImport(BeforeImportDataEventArgs e, List<String> messages, int row) {
        if (messages != null && !messages.isEmpty()) {
            e.setCancelMessages(0, row, messages);
            e.setCancel(true);
        }
    }

    /**
     * 引入后取消该单据的保存，提示信息记在引入数据的第 row 行；无信息时不做什么
     */
    public static void cancelAfterImport(ImportDataEventArgs e, List<String> messages, int row) {
        if (messages != null && !messages.isEmpty()) {
            e.setCancelMessages(0, row, messages);
            e.setCancel(true);
        }
    }
}
