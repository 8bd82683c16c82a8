/*
 * Holds one tab of the data-repair guide page in final fields set once by the constructor: the tab
 * key, the status key and its caption, the entity numbers the tab covers, and the repair task that
 * does the work.
 */
package kd.qmc.qcbd.formplugin.repairtool.model;

import java.util.List;

import kd.qmc.qcbd.formplugin.repairtool.task.AbstractRepaireTask;

/**
 * 数据修复引导页的一个页签：页签标识、修复状态标识及名称、修复的实体、修复任务
 */
public class RepairToolModel {

    private final String tabkey;

    private final String attrkey;

    private final String attrkeyCaption;

    private final List<String> entitynumbers;

    /**
     * Holds the repair task instance for the tab, an AbstractRepaireTask, which getFactory hands
     * out as is.
     */
    private final AbstractRepaireTask factory;

    public RepairToolModel(String tabkey, String attrkey, String attrkeyCaption, List<String> entitynumbers,
            AbstractRepaireTask factory) {
        this.tabkey = tabkey;
        this.attrkey = attrkey;
        this.attrkeyCaption = attrkeyCaption;
        // The list is stored as passed, so later changes made by the caller show through
        // getEntitynumbers.
        this.entitynumbers = entitynumbers;
        this.factory = factory;
    }

    public String getTabkey() {
        return tabkey;
    }

    public String getAttrkey() {
        return attrkey;
    }

    public String getAttrkeyCaption() {
        return attrkeyCaption;
    }

    public List<String> getEntitynumbers() {
        return entitynumbers;
    }

    public AbstractRepaireTask getFactory() {
        return factory;
    }
}
