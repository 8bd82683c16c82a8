package kd.qmc.qcbd.common.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 引入数据的通用校验
 */
public class DataImportUtil {

    /** 日期字段可录入的范围 */
    private static final Date MIN_DATE = new GregorianCalendar(1900, Calendar.JANUARY, 1).getTime();
    private static final Date MAX_DATE = new GregorianCalendar(2100, Calendar.DECEMBER, 31, 23, 59, 59).getTime();

    /**
     * 日期是否在可录入的范围内（1900-01-01 至 2100-12-31）
     */
    public static boolean dateCheck(Date date) {
        return !date.before(MIN_DATE) && !date.after(MAX_DATE);
    }
}
