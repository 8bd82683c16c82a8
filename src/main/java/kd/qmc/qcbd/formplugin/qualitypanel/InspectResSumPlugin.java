/*
 * Fills the inspectentry grid of an inspection results dashboard from the InspectResultService
 * business service, and opens the bills behind its figures. The request is the JSON held in the
 * form's postParam custom parameter, and the grid is rebuilt after data binding and after the
 * refresh operation. Clicking the send quantity, qualified or unqualified container asks the same
 * service for the bills of the current inspectentry row, with an entity type matching that
 * container, and opens one filtered list tab per returned entity. The srcentryid written into each
 * row during the refresh is what links a click back to the service's data.
 */
package kd.qmc.qcbd.formplugin.qualitypanel;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.qmc.qcbd.common.util.DynamicObjDataUtil;

/**
 * 检验综合结果看板
 */
public class InspectResSumPlugin extends AbstractFormPlugin implements ClickListener {

    /**
     * Key of the custom parameter that carries the service request; both the refresh and the click
     * queries start from it.
     */
    private static final String POST_PARAM = "postParam";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys must match the cases in click, which sends each container to its own entity
        // type.
        addContainerClickListener("sendqtycontainer", "qualifyvaluepanel", "unqualifyvaluepanel");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        refreshKanBan();
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Container) {
            Container container = (Container)source;
            String containerKey = container.getKey();
            switch (containerKey) {
                case "sendqtycontainer":
                    showBillLists("apply_type");
                    break;
                case "qualifyvaluepanel":
                    showBillLists("inspect_type");
                    break;
                case "unqualifyvaluepanel":
                    showBillLists("baddeal_type");
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "refresh":
                refreshKanBan();
                break;
            default:
                break;
        }
    }

    /**
     * 增加控件点击监听
     **/
    private void addContainerClickListener(String... containerNames) {
        // Registering this plugin as the listener is what routes each container's clicks to click.
        for (String containerName : containerNames) {
            Container container = this.getControl(containerName);
            container.addClickListener(this);
        }
    }

    /**
     * 获取单据分布信息
     *
     * @param entityType 分布信息类型
     * @return 返回JSON类型的单据信息
     **/
    private JSONObject getBillInfoPostParam(String entityType) {
        // Works on a clone (a new object when the form has no parameter), so the entry-level keys
        // stay out of the form's stored parameter.
        // call_type "E" with the current inspectentry row's srcentryid narrows the query to that
        // row.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        JSONObject postParam = (JSONObject)view.getFormShowParameter().getCustomParam(InspectResSumPlugin.POST_PARAM);
        JSONObject clonePostParam = postParam == null ? new JSONObject() : postParam.clone();
        int rowIndex = model.getEntryCurrentRowIndex("inspectentry");
        Long entryId = DynamicObjDataUtil.getDataModelLongData(model, "srcentryid", rowIndex);
        clonePostParam.put("call_type", "E");
        clonePostParam.put("call_entryid", entryId);
        clonePostParam.put("entityType", entityType);
        return clonePostParam;
    }

    /**
     * 刷新看板
     **/
    @SuppressWarnings("unchecked")
    private void refreshKanBan() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObjectCollection inspectEntry = model.getEntryEntity("inspectentry");
        // The grid is emptied first, so a missing or empty parameter leaves it with no rows.
        inspectEntry.clear();
        JSONObject postParam = (JSONObject)view.getFormShowParameter().getCustomParam(POST_PARAM);
        if (null == postParam || postParam.isEmpty()) {
            return;
        }
        // 调用服务获取数据
        Map<String, Object> retParam = (Map<String, Object>)DispatchServiceHelper.invokeBizService("qmc", "qcbd",
            "InspectResultService", "getInspectKanBanResult", new Object[] {postParam});
        //判断调用成功与否
        if (!(Boolean)retParam.get("successful")) {
            // The reply is a map with successful, message and data keys. On failure its message is
            // shown and the grid stays empty.
            view.showErrorNotification(retParam.get("message").toString());
            return;
        }
        // 循环获得的数据进行分录赋值
        List<Map<String, Object>> data = (List<Map<String, Object>>)retParam.get("data");
        // Each element of data becomes one new row, and the service's key names are mapped onto
        // the row's field names here.
        for (Map<String, Object> entryData : data) {
            DynamicObject newEntry = inspectEntry.addNew();
            newEntry.set("srcentryid", entryData.get("call_entryid"));
            newEntry.set("material", entryData.get("material_id"));
            newEntry.set("materialnumber", entryData.get("material_number"));
            newEntry.set("materialname", emptyReplace(entryData.get("material_name")));
            String modelnum = Objects.toString(entryData.get("material_modelnum"), "");
            // An empty or missing model number is shown as "-".
            newEntry.set("materialmodelnum", StringUtils.isNotEmpty(modelnum) ? modelnum : "-");
            newEntry.set("qty", entryData.get("material_qty"));
            newEntry.set("unit", entryData.get("unit_id"));
            newEntry.set("unitshow", entryData.get("unit_name"));
            newEntry.set("sendqty", entryData.get("send_qty"));
            newEntry.set("qualifyqty", entryData.get("qualified_qty"));
            // handModeName and unqualifyQtyStr are built in parallel, one line at a time, so
            // labels and quantities line up. Line one pairs the total-unqualified label with
            // baddeal_qty, and then each unqualified_info item adds its handling mode name and its
            // own quantity.
            StringBuilder handModeName = new StringBuilder();
            StringBuilder unqualifyQtyStr = new StringBuilder();
            handModeName.append(ResManager.loadKDString("不合格总数：", "InspectResSumPlugin_1", "qmc-qcbd-formplugin", new Object[0]));
            handModeName.append(System.lineSeparator());
            // 第一行是全部不合格数量的总数
            unqualifyQtyStr.append(((BigDecimal)entryData.get("baddeal_qty")).toPlainString());
            unqualifyQtyStr.append(System.lineSeparator());
            Object unqualifiedInfo = entryData.get("unqualified_info");
            // The three fields set below are filled only when unqualified_info is a List;
            // otherwise the row leaves them unset.
            if (unqualifiedInfo instanceof List) {
                StringBuilder handMode = new StringBuilder();
                for (Object unqualifiedInfoObj : (List<?>)unqualifiedInfo) {
                    Map infoMap = (Map)unqualifiedInfoObj;
                    // handmode collects the handling mode ids, each followed by "#": ids 11 and 12
                    // give "11#12#".
                    handMode.append(infoMap.get("handmodeid"));
                    handMode.append("#");
                    handModeName.append(infoMap.get("handmodename"));
                    handModeName.append("：");
                    handModeName.append(System.lineSeparator());
                    unqualifyQtyStr.append(((BigDecimal)infoMap.get("unqualified_qty")).toPlainString());
                    unqualifyQtyStr.append(System.lineSeparator());
                }
                newEntry.set("handmode", handMode.toString());
                newEntry.set("handmodename", emptyReplace(handModeName.toString()));
                newEntry.set("unqulifyqtystr", unqualifyQtyStr.toString());
            }

        }
        // Rows were added straight to the collection, so the model's entry cache is refreshed
        // before the grid is redrawn.
        model.updateEntryCache(inspectEntry);
        view.updateView("inspectentry");
    }

    @SuppressWarnings("unchecked")
    private void showBillLists(String entityType) {
        // The service answers with a map from entity number to bill ids. Each entry opens its own
        // list, and an empty map opens nothing.
        JSONObject postParam = this.getBillInfoPostParam(entityType);
        Map<String, Set<Object>> billInfos = (Map<String, Set<Object>>)DispatchServiceHelper
            .invokeBizService("qmc", "qcbd", "InspectResultService", "getTbillInfos", new Object[] {postParam});
        Set<Map.Entry<String, Set<Object>>> entrySet = billInfos.entrySet();
        for (Map.Entry<String, Set<Object>> entry : entrySet) {
            this.showFormList(entry.getKey(), entry.getValue());
        }
    }

    private void showFormList(String entity, Set<Object> idSet) {
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(entity, true, 0, false);
        // The list is limited to the given ids by an "id in" filter, with ignoreDefaultFilter
        // passed as a custom parameter, and it opens in a new main tab.
        listShowParameter.getCustomParams().put("ignoreDefaultFilter", "true");
        List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
        filters.add(new QFilter("id", "in", idSet));
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(listShowParameter);
    }

    /**
     * Replaces an empty string with "-"; null and non-string values are returned unchanged.
     */
    private Object emptyReplace(Object origin) {
        if (origin instanceof String) {
            if (StringUtils.isEmpty(origin.toString())) {
                return "-";
            }
            return origin;
        }
        return origin;
    }
}
