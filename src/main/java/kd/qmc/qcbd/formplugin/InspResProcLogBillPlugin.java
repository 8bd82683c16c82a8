/*
 * Handles the "feedback" operation on the log form. On success it shows an OK confirmation with
 * callback id "proc_sucess", and when that box closes the parent view is refreshed and this form
 * is closed. A failed operation shows nothing from here and leaves the form open.
 */
package kd.qmc.qcbd.formplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class InspResProcLogBillPlugin extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey){
            case "feedback":
                IFormView view = getView();
                OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
                if (operationResult.isSuccess()) {
                    // The callback id must match the case in confirmCallBack, or closing the
                    // message will do nothing.
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("proc_sucess", this);
                    view.showConfirm(ResManager.loadKDString("处理成功，点击确定退出。",
                            "InspResProcLogBillPlugin_0", "qmc-qcbd-formplugin"), MessageBoxOptions.OK, confirmCallBackListener);
                }
                break;
            default:break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId){
            case "proc_sucess":
                IFormView view = getView();
                // The parent is refreshed before this form closes, so its list shows the processed
                // result.
                view.getParentView().invokeOperation("refresh");
                view.close();
                break;
            default:break;
        }
    }
}
