package kd.qmc.qcbd.common.constant;

/**
 * 不良品处置单：单据类型、业务类型与处理方式的预置数据主键
 */
public class BadDealBillConst {

    /** 单据类型：质量不良品处置单 */
    public static final Long QCASSALEBAD = 1201000001L;
    /** 单据类型：生产不良品处置单 */
    public static final Long QCPPMCBAD = 1201000002L;

    /** 业务类型：送检 */
    public static final Long SENDINSP = 1202000001L;
    /** 业务类型：退检 */
    public static final Long BACKINSP = 1202000002L;
    /** 业务类型：退料 */
    public static final Long QCPPBACK = 1202000003L;
    /** 业务类型：巡检 */
    public static final Long QCPPXUNJIAN = 1202000004L;
    /** 业务类型：工序 */
    public static final Long GONGXU = 1202000005L;
    /** 业务类型：工序送检 */
    public static final Long GXSJ = 1202000006L;
    /** 业务类型：完工 */
    public static final Long WANGONG = 1202000007L;

    /** 处理方式：收货 */
    public static final Long RECEIVE = 1203000001L;
    /** 处理方式：放行 */
    public static final Long RELEASE = 1203000002L;
    /** 处理方式：料废 */
    public static final Long LIAOFEI = 1203000003L;
    /** 处理方式：工废 */
    public static final Long GONGFEI = 1203000004L;
    /** 处理方式：报废 */
    public static final Long BFEI = 1203000005L;
    /** 处理方式：返修 */
    public static final Long FANXIU = 1203000006L;
}
