package kd.qmc.qcbd.common.constant;

/**
 * 检验申请单常量
 */
public class InspecapplyConst {

    /**
     * 选择检验项目后，所改写的项目行上需清空的字段（原检验项目的联检部门、联检人）
     */
    public static final String[] ITEM_AFTERF7_CLEARFIELDS = {"joindept", "joininspector"};
}
