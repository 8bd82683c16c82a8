/*
 * Holds two field sets for the joint-inspection notice: fields whose changes do not count as user
 * edits, and item-row fields cleared after an item is picked again.
 */
package kd.qmc.qcbd.common.constant.inspect;

import java.util.HashMap;
import java.util.Map;

/**
 * 联检通知单常量
 */
public class JoininspectConst {

    /**
     * 物料分录与单头中由程序生成或仅作显示的字段，其变化不计为用户修改；基础资料以 字段_id 为键
     */
    public static final Map<String, Integer> M_INGORE_ENTRYFIELDS = new HashMap<>(8);

    /**
     * 重新选择检验项目后清空的检验项目行字段
     */
    public static final String[] ITEM_AFTERF7_CLEARFIELDS = {"projqualifiyqty", "projunqualifiyqty", "projckresult"};

    static {
        for (String field : new String[] {"rinsqtyvalue", "projckvalstr", "sampckvalstr", "uquuid", "inspitemmodflg"}) {
            // BizChangeWinUtil checks only whether a key is present, so the value -1 is never read
            // there.
            M_INGORE_ENTRYFIELDS.put(field, -1);
        }
    }

    private JoininspectConst() {
    }
}
