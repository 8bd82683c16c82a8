/*
 * Maps the audit and unaudit operation keys to the bill status before and after the operation
 * runs. Any other key gives null.
 */
package kd.qmc.qcbd.common.util;

/**
 * 操作与单据状态：审核 B→C，反审核 C→A
 */
public class BillStatusUtil {

    /**
     * 操作执行时（执行前）的单据状态；其他操作为 null
     */
    public static String getExcutingBillStatusByOpr(String operateKey) {
        // A null operateKey throws NullPointerException, as with any switch on a String.
        switch (operateKey) {
            case "audit":
                return "B";
            case "unaudit":
                return "C";
            default:
                return null;
        }
    }

    /**
     * 操作完成后的单据状态；其他操作为 null
     */
    public static String getBillStatusByOpr(String operateKey) {
        // Together with the method above this encodes the transitions: audit moves B to C, and
        // unaudit moves C to A.
        switch (operateKey) {
            case "audit":
                return "C";
            case "unaudit":
                return "A";
            default:
                return null;
        }
    }
}
