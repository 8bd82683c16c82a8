/*
 * Sends rows of the currently selected tab's entry to a qmc/qcbd business service and writes the
 * reply's text into the "respmsg" field. On the "sendrequest" operation, the current tab key
 * chooses the call. For the inspection-material tab, every row becomes one JSON object sent to
 * MaterialInspectService.ckInspectInfoBatch. For the sampling-scheme tab, the first row's values
 * go as a parameter map to SampleSchemService.getTransSampleQty. The "biztype" selector is
 * filtered by domain.
 */
package kd.qmc.qcbd.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * @description 统一服务查询入口
 * kd.qmc.qcbd.formplugin.TyServiceTestBillPugin
 */
public class TyServiceTestBillPugin extends AbstractFormPlugin implements TabSelectListener, BeforeF7SelectListener {


    public static final String KEY_ZJMATERIALENTRY = "zjmaterialentry";
    public static final String KEY_TABAP_SERVICE = "tabap_service";
    /**
     * Tab page keys are this prefix plus the entry key, for example "tab_zjmaterialentry", and
     * sendRequset switches on them.
     */
    public static final String TAB_PREFIX = "tab_";
    public static final String KEY_RESPMSG = "respmsg";

    public static final String KEY_TAB_SAMPLESCHEM = "sampleschementry";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl(KEY_TABAP_SERVICE);
        // The tab listener is added only if the tab exists; tabSelected has an empty body.
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
        BasedataEdit f7Control = this.getView().getControl("biztype");
        if (null != f7Control) {
            f7Control.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // 获取弹出的f7列表
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // 添加过滤条件
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        String fieldName = e.getProperty().getName();
        switch (fieldName) {
            case "biztype":
                // Only "biztype" gets a filter, restricting its list to records whose domain is
                // "8"; other fields open unfiltered.
                qFilters.add(new QFilter("domain", "=", "8"));
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The request is sent before the operation goes on; nothing here cancels the operation.
        FormOperate op = (FormOperate) args.getSource();
        String oprKey = op.getOperateKey();
        switch (oprKey) {
            case "sendrequest":
                sendRequset();
                break;
            default:
                break;
        }
    }

    private void sendRequset() {
        Tab entryTab = this.getControl(KEY_TABAP_SERVICE);
        String tabPageKey = (entryTab == null ? null : entryTab.getCurrentTab());
        // With no tab control or no current tab, nothing is sent; tabs other than the two known
        // ones are also ignored.
        if (tabPageKey == null) {
            return;
        }
        switch (tabPageKey) {
            case TAB_PREFIX + KEY_ZJMATERIALENTRY:
                zJMaterialRequst();
                break;
            case TAB_PREFIX + KEY_TAB_SAMPLESCHEM:
                sampleSchemRequst();
                break;
            default:
                break;
        }

    }

    /**
     * 送检物料获取
     */
    private void zJMaterialRequst() {
        // Each row becomes {"materialid", "userorg", "biztype"}. The first two are primary keys as
        // strings and the last is the biztype number, with "" for an empty field. For example,
        // material pk 100 and no org give {"materialid":"100","userorg":"","biztype":<number>}.
        // The whole list goes in one call.
        IDataModel dm = this.getModel();
        List<JSONObject> jsObjs = new ArrayList<>();
        DynamicObjectCollection entryObjs = dm.getEntryEntity(KEY_ZJMATERIALENTRY);
        for (DynamicObject entryObj : entryObjs) {
            JSONObject jsObj = new JSONObject();
            DynamicObject materialidObj = entryObj.getDynamicObject("materialid");
            DynamicObject userorgObj = entryObj.getDynamicObject("userorg");
            DynamicObject biztypeObj = entryObj.getDynamicObject("biztype");
            jsObj.put("materialid", materialidObj == null ? "" : materialidObj.getPkValue() + "");
            jsObj.put("userorg", userorgObj == null ? "" : userorgObj.getPkValue() + "");
            jsObj.put("biztype", biztypeObj == null ? "" : biztypeObj.getString("number"));
            jsObjs.add(jsObj);
        }

        //调用服务
        Map<String, JSONObject> resMap = (Map<String, JSONObject>) DispatchServiceHelper.invokeBizService(
                "qmc", "qcbd", "MaterialInspectService",
                "ckInspectInfoBatch", new Object[]{jsObjs});
        // The response map is stored as its string form, not parsed into fields.
        dm.setValue(KEY_RESPMSG, resMap.toString());
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {

    }

    /**
     * 物料抽样获取
     */
    private void sampleSchemRequst() {
        // Only the first row of the sampling entry is sent. Empty values are left out of the map
        // rather than sent as "", and ids are sent as primary keys.
        IDataModel dm = this.getModel();
        Map<String, Object> paras = new HashMap<>(16);
        DynamicObjectCollection entryObjs = dm.getEntryEntity(KEY_TAB_SAMPLESCHEM);
        List<JSONObject> resObjLst = new ArrayList<>(16);
        if (entryObjs.size() >= 1) {
            DynamicObject entryObj = entryObjs.get(0);
            DynamicObject materialidObj = entryObj.getDynamicObject("materialid_s");
            BigDecimal materialqty = entryObj.getBigDecimal("materialqty_s");
            DynamicObject srcunitidObj = entryObj.getDynamicObject("srcunitid_s");
            DynamicObject tranunitidObj = entryObj.getDynamicObject("tranunitid_s");
            DynamicObject sampleidObj = entryObj.getDynamicObject("sampleid_s");
            String rule = entryObj.getString("rule_s");
            if (materialidObj != null) {
                paras.put("materialid", materialidObj.getPkValue());
            }
            if (materialqty != null) {
                paras.put("materialqty", materialqty);
            }
            if (srcunitidObj != null) {
                paras.put("srcunitid", srcunitidObj.getPkValue());
            }
            if (tranunitidObj != null) {
                paras.put("tranunitid", tranunitidObj.getPkValue());
            }
            if (sampleidObj != null) {
                paras.put("sampleid", sampleidObj.getPkValue());
            }
            if (rule != null) {
                paras.put("rule", rule);
            }
            //调用服务
            JSONObject resObj = (JSONObject) DispatchServiceHelper.invokeBizService("qmc",
                    "qcbd", "SampleSchemService", "getTransSampleQty", new Object[]{paras});
            if (resObj != null) {
                resObjLst.add(resObj);
            }
        }
        // The single response is wrapped in a list, so "respmsg" shows "[]" when there are no rows
        // or the service returns null.
        dm.setValue(KEY_RESPMSG, resObjLst.toString());
    }
}
