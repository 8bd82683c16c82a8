/*
 * Carries the arguments of an update or clearing of measured values on a joint-inspection notice.
 * These are the form plugin that raised it, the inspection items concerned, a map from entity key
 * to list layout, the list display parameters and the operation key. The plugin is fixed at
 * construction and the other values are set afterwards. The cancel flag lets a handler stop the
 * action.
 */
package kd.qmc.qcbd.common.constant.inspect;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * 联检通知单更新（清空）实测值的扩展参数
 */
public class JoinInspUpdateMeasureArgs {

    private final AbstractFormPlugin plugin;
    /**
     * Stays an empty list when the single-argument constructor is used.
     */
    private LinkedList<InspItemInfo> inspItemInfos = new LinkedList<>();
    private final Map<String, String> listLayOutReflex = new HashMap<>(4);
    private ListShowParameter listShowParameter;
    private String operate;
    /**
     * Defaults to false, so the action goes ahead unless a handler sets it.
     */
    private boolean cancel;

    public JoinInspUpdateMeasureArgs(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    public JoinInspUpdateMeasureArgs(LinkedList<InspItemInfo> inspItemInfos, AbstractFormPlugin plugin) {
        this.inspItemInfos = inspItemInfos;
        this.plugin = plugin;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    public LinkedList<InspItemInfo> getInspItemInfos() {
        return inspItemInfos;
    }

    /**
     * 实体标识 -> 列出其检验项目的列表布局标识
     */
    public Map<String, String> getListLayOutReflex() {
        return listLayOutReflex;
    }

    public ListShowParameter getListShowParameter() {
        return listShowParameter;
    }

    public void setListShowParameter(ListShowParameter listShowParameter) {
        this.listShowParameter = listShowParameter;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
