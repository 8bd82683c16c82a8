/*
 * Backs the list of inventory inspection execution schemes, queried as qcbd_invimpschem, by
 * guarding and following up the autoexec operation. Before autoexec runs, the selected schemes are
 * queried, and the whole operation is cancelled unless every one is enabled and has status C.
 * After it runs, the operation message is parsed for a JSON id array. That array is kept in the
 * page cache and its count is announced in a confirm box. confirmCallBack reads the cached ids
 * back and opens the generated documents through InventoryInspHelper. In lookup mode the
 * isshowdisabled control can also be hidden.
 */
package kd.qmc.qcbd.formplugin.basedata.invinspectschem;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.qmc.qcbd.business.commonmodel.helper.invhelper.InventoryInspHelper;

public class InvInpsectSchemListPlugin extends AbstractListPlugin {
    /**
     * Callback id that ties the confirm box shown in afterAutoExec to the branch in
     * confirmCallBack, so both places must use this same value.
     */
    private static final String SHOW_INSPECT_APPLAN = "showInspectApplan";
    private static final String SYSTEM_TYPE = "qmc-qcbd-formplugin";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate formOperate = (AbstractOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        switch (opKey) {
            case "autoexec":
                beforeAutoExec(args);
                break;
            default:
                break;
        }
    }

    /**
     * 操作后事件
     *
     * @param args 操作事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate formOperate = (AbstractOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        switch (opKey) {
            case "autoexec":
                afterAutoExec(args);
                break;
            default:
                break;
        }

    }

    /**
     * 对话框回调
     *
     * @param event 对话框关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);

        String callBackId = event.getCallBackId();

        // 生成库存请检单提示消息的回调
        if (SHOW_INSPECT_APPLAN.equals(callBackId) && event.getResult().equals(MessageBoxResult.Yes)) {
            // The ids come from the page cache written by afterAutoExec, because the listener
            // carries only the callback id; the cached text is the same JSON array, e.g.
            // "[101,102]".
            String targetIdStr = this.getPageCache().get("targetIds");
            List<Long> targetIds = (List<Long>) JSON.parse(targetIdStr);
            InventoryInspHelper.showInspectPlanList(getView(), targetIds);
        }
    }

    /**
     * 界面数据加载完成后触发
     *
     * @param e 事件对象
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter parameter = getView().getFormShowParameter();
        String isshowdisabled = (String) parameter.getCustomParam("isshowdisabled");
        // The control is hidden only in lookup mode and only when the custom parameter is the text
        // true in any letter case; a missing parameter leaves it visible.
        if (isLookup() && StringUtils.equalsIgnoreCase(isshowdisabled, "true")) {
            getView().setVisible(Boolean.FALSE, new String[]{"isshowdisabled"});
        }
    }

    /**
     * 是否是选择模式打开
     *
     * @return 是否选择模式
     */
    private boolean isLookup() {
        boolean isLookup = false;
        // Any show parameter that is not a ListShowParameter counts as not lookup.
        if (getView().getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
            isLookup = listShowParameter.isLookUp();
        }

        return isLookup;
    }

    /**
     * 自动执行操作前事件
     *
     * @param args 操作事件参数
     */
    private void beforeAutoExec(final BeforeDoOperationEventArgs args) {
        Object[] pks = args.getListSelectedData().getPrimaryKeyValues();
        final String selectField = String.format("%s,%s",
                "enable",
                "status");
        // Fetches only the two flags the check needs, with one row for each selected primary key
        // that is found.
        DynamicObjectCollection validInfos = QueryServiceHelper.query("qcbd_invimpschem",
                selectField,
                new QFilter("id", "in", pks).toArray());
        // One bad row rejects the whole selection: with three schemes selected where one has
        // status A, the operation is cancelled and none of them runs.
        Boolean anyInvalid = validInfos.stream().anyMatch(x ->
                !x.getBoolean("enable")
                        || !"C".equals(x.getString("status")));
        if (anyInvalid) {
            this.getView().showErrorNotification(ResManager.loadKDString("只允许自动执行已审核且可用的执行方案。", "InvInpsectSchemListPlugin_2", SYSTEM_TYPE, new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * 自动执行操作后事件
     *
     * @param args 操作事件参数
     */
    private void afterAutoExec(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        // 获取返回的生成请检单的目标Id字符串
        String message = operationResult.getMessage();
        // A non-empty message with no # is taken as plain error text and shown as is, and id
        // parsing is skipped.
        if (StringUtils.isNotEmpty(message) && -1 == message.indexOf("#")) {
            getView().showErrorNotification(message);
            return;
        }

        // The expected form is "<JSON id array>#...". For example, "[101,102]#..." yields two
        // target ids from the first part; the rest is not read here. No message gives no ids.
        String[] splitMessage = StringUtils.isEmpty(message) ? new String[]{"[]"} : message.split("#");

        String targetIdsStr = splitMessage[0];
        List<Long> targetIds = (List<Long>) JSON.parse(targetIdsStr);

        // Overwritten on each run, so the confirm callback sees the ids of the latest autoexec,
        // even when that is an empty array.
        this.getPageCache().put("targetIds", targetIdsStr);

        // The null check covers a first part that parses to JSON null; a null or an empty list
        // both end in the failure notice.
        if (null != targetIds && !targetIds.isEmpty()) {
            // The count fills the %s in the localized text, so two ids show as 2.
            int totalCount = targetIds.size();
            // 二次确认显示生成的库存请检单
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(SHOW_INSPECT_APPLAN, this);
            this.getView().showConfirm(
                    String.format(ResManager.loadKDString("已生成%s张库存请检单，请点击确认，跳转至库存请检单列表查看。",
                            "InvInpsectSchemListPlugin_0", SYSTEM_TYPE, new Object[0]), totalCount),
                    MessageBoxOptions.OKCancel, confirmCallBackListener);
        } else {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("生成库存请检单失败，请查看执行日志获取详细信息。",
                            "InvInpsectSchemListPlugin_1",
                            SYSTEM_TYPE,
                            new Object[0]));
        }
    }
}
