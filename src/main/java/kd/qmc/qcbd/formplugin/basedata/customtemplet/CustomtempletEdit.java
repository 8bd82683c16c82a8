/*
 * Bill-edit plugin for custom templates that turns the comma-separated "selectedstep" field into a
 * nine-step transfer picker and writes the picks back before save or submit. After a successful
 * "preview" it opens a read-only modal form for the current template. After a successful
 * "setdefault" it asks for confirmation, and confirmCallBack checks status, control strategy and
 * enable flag before moving the default flag in qcbd_customtemplet from the old default to this
 * record. afterBindData fills the picker and beforeItemClick reads it back, so the field and the
 * control stay in step across load and save.
 */
package kd.qmc.qcbd.formplugin.basedata.customtemplet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TransferContainer;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.transfer.TransferNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 模板配置
 */
public class CustomtempletEdit extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        // The picks are copied into the model here, before the operation runs, so the saved
        // selectedstep reflects what the transfer control currently shows.
        if ("bar_save".equals(key) || "bar_submit".equals(key)) {
            //暂存   提交
            setSelectedstep();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String oprKey = evt.getOperateKey();
        OperationResult operationResult = evt.getOperationResult();
        // Each follow-up runs only when its operation succeeded; any other operation key is
        // ignored.
        switch (oprKey) {
            case "preview":
                if (operationResult.isSuccess()) {
                    //预览下一个页面
                    preview();
                }
                break;
            case "setdefault":
                if (operationResult.isSuccess()) {
                    setIsdefault();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs after binding, so the loaded record's selectedstep is available for preselecting
        // nodes.
        setTransferDisable();
    }

    /**
     * 初始化自定义模板--单据步骤（多选）
     */
    private void setTransferDisable() {
        //页面数据
        boolean disabled = false;
        // Nine fixed nodes keyed "1" to "9", all enabled; these keys are what selectedstep stores,
        // so renumbering a node would mismatch records already saved with the old key.
        TransferContainer transferContainerTreeStyle = this.getControl("transfercontainerap");
        List<TransferNode> transferNodeListData = new ArrayList<>(10);
        transferNodeListData.add(new TransferNode("1", ResManager.loadKDString("快速反应", "CustomtempletEdit_1", "qmc-qcbd-formplugin", new Object[0]), disabled));
        transferNodeListData.add(new TransferNode("2", ResManager.loadKDString("建立团队", "CustomtempletEdit_2", "qmc-qcbd-formplugin", new Object[0]), disabled));
        transferNodeListData.add(new TransferNode("3", ResManager.loadKDString("描述问题", "CustomtempletEdit_3", "qmc-qcbd-formplugin", new Object[0]), disabled));
        transferNodeListData.add(new TransferNode("4", ResManager.loadKDString("临时对策", "CustomtempletEdit_4", "qmc-qcbd-formplugin", new Object[0]), disabled));
        transferNodeListData.add(new TransferNode("5", ResManager.loadKDString("原因分析", "CustomtempletEdit_5", "qmc-qcbd-formplugin", new Object[0]), disabled));
        transferNodeListData.add(new TransferNode("6", ResManager.loadKDString("纠正措施", "CustomtempletEdit_6", "qmc-qcbd-formplugin", new Object[0]), disabled));
        transferNodeListData.add(new TransferNode("7", ResManager.loadKDString("效果确认", "CustomtempletEdit_7", "qmc-qcbd-formplugin", new Object[0]), disabled));
        transferNodeListData.add(new TransferNode("8", ResManager.loadKDString("预防措施", "CustomtempletEdit_8", "qmc-qcbd-formplugin", new Object[0]), disabled));
        transferNodeListData.add(new TransferNode("9", ResManager.loadKDString("问题关闭", "CustomtempletEdit_9", "qmc-qcbd-formplugin", new Object[0]), disabled));

        //已选中数据
        String idsString = (String)this.getModel().getValue("selectedstep");
        // A blank or null field leaves ids empty, so nothing is preselected; a value such as
        // "1,3,5" preselects nodes 1, 3 and 5.
        String[] ids = new String[]{};
        if (StringUtils.isNotBlank(idsString)){
            ids = idsString.split(",");
        }
        transferContainerTreeStyle.setTransferListData(transferNodeListData, Arrays.asList(ids));
    }

    /**
     * Builds selectedstep from the transfer control's current selection as a comma-joined list of
     * node keys, or clears it to null when nothing is picked.
     */
    private void setSelectedstep() {
        StringBuilder selectedstepids = new StringBuilder();

        TransferContainer transferContainerTreeStyle = this.getControl("transfercontainerap");
        List<Object> selectedIdsTreeStyle = transferContainerTreeStyle.getSelectedData();
        // When nothing is selected, the field is cleared.
        if(Objects.nonNull(selectedIdsTreeStyle)&&!selectedIdsTreeStyle.isEmpty()){
            for(Object o: selectedIdsTreeStyle){
                // Each selected entry is handled as a map, and only its "id" entry, the node key,
                // is kept.
                Map<String,Object> map = (Map<String,Object>)o;

                String id = (String)map.get("id");
                selectedstepids.append(",");
                selectedstepids.append(id);
            }
            // Every key is prefixed with a comma, so substring(1) drops only the leading one:
            // picks 2 and 4 give ",2,4" and then "2,4".
            this.getModel().setValue("selectedstep",selectedstepids.substring(1));
        } else {
            this.getModel().setValue("selectedstep",null);
        }
    }

    private void setIsdefault() {
        // The value is unboxed into a primitive boolean before the test.
        boolean isdefault = (boolean)this.getModel().getValue("isdefault");
        if (isdefault){
            this.getView().showTipNotification(ResManager.loadKDString("已是默认模板，无需重复设置。", "CustomtempletEdit_10", "qmc-qcbd-formplugin", new Object[0]));
        }else {
            // The callback id "isdefault" is what confirmCallBack matches to continue the
            // set-default flow.
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("isdefault", this);
            this.getView().showConfirm(ResManager.loadKDString("设置该模板为默认会清除其他模板的默认状态，是否继续？", "CustomtempletEdit_11", "qmc-qcbd-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Continues only for this plugin's "isdefault" dialog and a Yes result; any other answer
        // leaves everything unchanged.
        if (StringUtils.equals("isdefault", messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {

            // Checks run in order (status, then control strategy, then enable), and the first
            // failure shows its tip and stops without touching any record.
            String status = (String) this.getModel().getValue("status");
            if (!status.equals("C")) {
                this.getView().showTipNotification(ResManager.loadKDString("非审核状态不能设置为默认模板。", "CustomtempletEdit_12", "qmc-qcbd-formplugin", new Object[0]));
                return;
            }
            String ctrlstrategy = (String)this.getModel().getValue("ctrlstrategy");
            if (!ctrlstrategy.equals("5")){
                this.getView().showTipNotification(ResManager.loadKDString("非全局共享策略不能设置为默认模板。", "CustomtempletEdit_13", "qmc-qcbd-formplugin", new Object[0]));
                return;
            }

            String enable = (String) this.getModel().getValue("enable");
            Long id = (Long) this.getModel().getValue("id");

            if (StringUtils.equals(enable, "1")) {
                // Loads the current default record or records together with this one, so a single
                // save can both clear and set the flag.
                QFilter qFilter = new QFilter("isdefault", "=","1");
                qFilter.or("id", "=",id);
                QFilter[] filters = new QFilter[]{qFilter};
                DynamicObject[] queryList = BusinessDataServiceHelper.load("qcbd_customtemplet", "id,number,isdefault", filters);

                for (DynamicObject dynamicObject : queryList) {
                    // Rows are matched by id: with old default A and this record B, A gets "0" and
                    // B gets "1"; if B was somehow already default, only B is loaded and it stays
                    // "1".
                    dynamicObject.set("isdefault",id == dynamicObject.getLong("id")?"1":"0");
                }
                // The form's own field is updated too, so the open page shows the new default
                // without reloading.
                this.getModel().setValue("isdefault","1");
                this.getView().showSuccessNotification(ResManager.loadKDString("设置默认成功。", "CustomtempletEdit_14", "qmc-qcbd-formplugin", new Object[0]));
                SaveServiceHelper.save(queryList);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("默认模板使用状态应为可用。", "CustomtempletEdit_15", "qmc-qcbd-formplugin", new Object[0]));
            }
        }
    }

    private void preview() {
        BillShowParameter showParameter = new BillShowParameter();
        // The template id goes in custom param "id" for the opened qcqi_correctandprevent form;
        // VIEW status opens it read-only.
        showParameter.setFormId("qcqi_correctandprevent");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.VIEW);
        Map<String, Object> customParams = new HashMap<>(2);
        customParams.put("id",this.getModel().getValue("id"));
        showParameter.setCustomParams(customParams);

        this.getView().showForm(showParameter);
    }

}
