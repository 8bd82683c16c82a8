/*
 * After the "feedback" operation the list control "billlistap" is refreshed, whether or not the
 * operation succeeded, so the rows show their updated state.
 */
package kd.qmc.qcbd.formplugin;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

public class InspResProcLogListPlugin extends AbstractListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey){
            case "feedback":
                refreshList();
                break;
            default:break;
        }
    }

    private void refreshList(){
        BillList billList = (BillList)this.getControl("billlistap");
        billList.refresh();
    }
}
