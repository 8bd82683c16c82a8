/*
 * List plugin for custom templates. It cancels a control-strategy change ("bdctrlchange") when any
 * selected template is preset, and after a successful "preview" or "setdefault" it acts on the
 * single selected row. Set-default shows a confirmation whose callback reads the selection again
 * and validates it with checkCanDefault. On success it flips the isdefault flags across
 * qcbd_customtemplet, saves them and refreshes the list.
 */
package kd.qmc.qcbd.formplugin.basedata.customtemplet;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 模板配置
 */
public class CustomtempletList extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selects = billList.getSelectedRows();
        // The selected rows' primary keys are loaded with id, number and ispreset on every toolbar
        // click, though only the "bdctrlchange" branch below reads them.
        List<Long> pks = selects.stream().map((o) -> {
            return (Long)o.getPrimaryKeyValue();
        }).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", pks);
        DynamicObject[] billInfos = BusinessDataServiceHelper.load("qcbd_customtemplet", "id,number,ispreset", new QFilter[]{qFilter});
        if("bdctrlchange".equals(itemKey)){
            // Numbers of preset templates are joined: presets T1 and T2 give "T1,T2" in the tip
            // and the click is cancelled; with no preset the string is blank and the click
            // proceeds.
            List<String> billNoList = Arrays.stream(billInfos).filter((o) -> {
                return o.getBoolean("ispreset");
            }).map((o) -> {
                return o.getString("number");
            }).collect(Collectors.toList());
            String billNos = String.join(",", billNoList);
            if (StringUtils.isNotBlank(billNos)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s为系统预置模板，不允许变更控制策略。", "CustomtempletList_8", "qmc-qcbd-formplugin", new Object[0]), billNos));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String oprKey = evt.getOperateKey();
        OperationResult operationResult = evt.getOperationResult();
        // The selection is read once after the operation and handed to whichever handler runs.
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selects = billList.getSelectedRows();

        if ("preview".equals(oprKey)){
            if (operationResult.isSuccess()){
               this.preview(selects);
            }
        }else if ("setdefault".equals(oprKey)){
            if (operationResult.isSuccess()){
                this.setDefault(selects);
            }
        }
    }

    private void preview(ListSelectedRowCollection selects) {
        if (checkChoose(selects)) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("qcqi_correctandprevent");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.VIEW);
            // checkChoose has confirmed exactly one row, so the first selected key identifies the
            // template to open.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(selects.get(0).getPrimaryKeyValue(), "qcbd_customtemplet");
            Map<String, Object> customParams = new HashMap<>(2);
            customParams.put("id", dynamicObject.getLong("id"));
            showParameter.setCustomParams(customParams);
            this.getView().showForm(showParameter);
        }
    }

    private void setDefault(ListSelectedRowCollection selects) {
        if (checkChoose(selects)) {
            DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(selects.get(0).getPrimaryKeyValue(), "qcbd_customtemplet");
            // An existing default only gets a tip; otherwise the dialog's "isdefault" callback id
            // leads to confirmCallBack.
            if (billInfo.getBoolean("isdefault")) {
                this.getView().showTipNotification(ResManager.loadKDString("已是默认模板，无需重复设置。", "CustomtempletList_1", "qmc-qcbd-formplugin", new Object[0]));
            } else {
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("isdefault", this);
                this.getView().showConfirm(ResManager.loadKDString("设置该模板为默认会清除其他模板的默认状态，是否继续？", "CustomtempletList_2", "qmc-qcbd-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals("isdefault", messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // The dialog answer arrives in a separate callback, so the selection is read again
            // here and the first row is reloaded.
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRowCollection selects = billList.getSelectedRows();
            DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(selects.get(0).getPrimaryKeyValue(), "qcbd_customtemplet");
            Long id = billInfo.getLong("id");

            if (this.checkCanDefault(billInfo)) {
                QFilter qFilter = new QFilter("isdefault", "=","1");
                // Loads every current default plus the chosen record; the loop then sets "1" only
                // on the row whose id matches and "0" on the rest.
                qFilter.or("id", "=",id);
                QFilter[] filters = new QFilter[]{qFilter};
                DynamicObject[] queryList = BusinessDataServiceHelper.load("qcbd_customtemplet", "id,number,isdefault", filters);

                for (DynamicObject dynamicObject : queryList) {
                    dynamicObject.set("isdefault",id == dynamicObject.getLong("id")?"1":"0");
                }

                SaveServiceHelper.save(queryList);
                this.getView().showSuccessNotification(ResManager.loadKDString("设置默认成功。", "CustomtempletList_3", "qmc-qcbd-formplugin", new Object[0]));
                // Refreshing reloads the list so its rows show the moved default flag.
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * All three checks run even after one fails, and each failing check shows its own tip; the
     * result stays true only when enable is "1", status is "C" and ctrlstrategy is "5".
     */
    private boolean checkCanDefault(DynamicObject billInfo) {
        boolean result = Boolean.TRUE;

        boolean useable = StringUtils.equals("1", billInfo.getString("enable"));
        if (!useable) {
            result = Boolean.FALSE;
            this.getView().showTipNotification(ResManager.loadKDString("不可用模板不能设为默认模板。", "CustomtempletList_4", "qmc-qcbd-formplugin", new Object[0]));
        }

        String billstatus = billInfo.getString("status");
        if (!StringUtils.equals("C", billstatus)) {
            this.getView().showTipNotification(ResManager.loadKDString("非审核模板不能设为默认模板。", "CustomtempletList_5", "qmc-qcbd-formplugin", new Object[0]));
            result = Boolean.FALSE;
        }

        String ctrlstrategy = billInfo.getString("ctrlstrategy");
        if (!ctrlstrategy.equals("5")){
            this.getView().showTipNotification(ResManager.loadKDString("非全局共享策略不能设置为默认模板。", "CustomtempletList_6", "qmc-qcbd-formplugin", new Object[0]));
            result = Boolean.FALSE;
        }

        return result;
    }

    /**
     * No selection returns false silently, more than one row returns false with a tip, and exactly
     * one row returns true.
     */
    private boolean checkChoose(ListSelectedRowCollection selects) {
        boolean result = Boolean.TRUE;
        if (selects.size() == 0) {
            result = Boolean.FALSE;
        } else if (selects.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("该操作不支持多条记录。", "CustomtempletList_7", "qmc-qcbd-formplugin", new Object[0]));
            result = Boolean.FALSE;
        }

        return result;
    }
}
