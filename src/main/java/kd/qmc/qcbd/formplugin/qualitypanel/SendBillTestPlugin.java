/*
 * Prepares a sample dashboard request and opens the quality panel with it. After binding, a map of
 * request keys is written as JSON text into senddata_tag. The showinspview operation then parses
 * that text and opens mpdm_qualitypanel in a new main tab. The parsed value goes under postParam,
 * the key InspectResSumPlugin reads its request from.
 */
package kd.qmc.qcbd.formplugin.qualitypanel;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.qmc.qcbd.common.util.DynamicObjDataUtil;

public class SendBillTestPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setPostParamDemo();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String key = event.getOperateKey();
        switch (key) {
            case "showinspview":
                this.showQualPanel();
                break;
            default:
                break;
        }
    }

    private void showQualPanel() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("mpdm_qualitypanel");
        IDataModel model = this.getModel();
        // The text is parsed rather than passed as a string. The dashboard casts this parameter to
        // JSONObject, so the text must hold a JSON object.
        showParameter.getCustomParams().put("postParam", JSON.parse(DynamicObjDataUtil.getDataModelStringData(model, "senddata_tag")));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    private void setPostParamDemo() {
        IDataModel model = this.getModel();
        Map<String, Object> postParam = new HashMap<>(16);
        // Every field except call_type starts empty, for the user to fill in. call_type is "B"
        // here, whereas the dashboard's click queries use "E".
        postParam.put("call_entitynumber", "");
        postParam.put("call_billid", "");
        postParam.put("call_type", "B");
        postParam.put("inspect_appnumbers", "");
        postParam.put("entry_field", "");
        postParam.put("material_field", "");
        postParam.put("unit_field", "");
        postParam.put("baseunit_field", "");
        postParam.put("qty_field", "");
        postParam.put("send_entitys", "");
        model.setValue("senddata_tag", JSON.toJSONString(postParam));
        this.getView().updateView("senddata");
    }


}
