/*
 * Drives a tabbed data-repair guide page. Each tab of the "guidecontent" control maps to a
 * RepairToolModel that holds a tab key, an attrkey, a caption, the entity numbers it accepts and a
 * task object. On binding, the page makes sure the "qmc_dataupdate_S" system config has a status
 * row for every model, and it fills the inspection-scheme business-type combo. The validate button
 * runs the active tab's task validation at once. The datarepair operation dispatches the same task
 * as a realtime job, and the job's close callback shows success or the error text. Previous/next
 * navigation is cancelled unless the active tab's status rows read "1". F7 pickers and the
 * selected-data fields are filtered or cleared to fit the active tab.
 */
package kd.qmc.qcbd.formplugin.repairtool;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.qmc.qcbd.business.repairtool.DataRepairUpgradeHelper;
import kd.qmc.qcbd.common.errorcode.QmcErrorCodeUtils;
import kd.qmc.qcbd.common.util.DynamicObjDataUtil;
import kd.qmc.qcbd.common.util.MainEntityTypeUtil;
import kd.qmc.qcbd.formplugin.repairtool.model.RepairToolModel;
import kd.qmc.qcbd.formplugin.repairtool.task.RepaireBillTypeTask;
import kd.qmc.qcbd.formplugin.repairtool.task.RepaireBizTypeTask;
import kd.qmc.qcbd.formplugin.repairtool.task.RepaireInspectCfgTask;
import kd.qmc.qcbd.formplugin.repairtool.task.RepaireInspproBiztypeTask;
import kd.qmc.qcbd.formplugin.repairtool.task.RepaireTransacTypeTask;

/**
 * 功能描述：数据修复引导页插件类
 */
public class RepairToolFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, TabSelectListener {

    /**
     * Prefix of the close-callback action id built in dispatch. closedCallBack tests the action id
     * with contains on this prefix to recognise repair-job results.
     */
    private static final String QMC_REPAIRDATA_FIX = "qmc_repairdata_";

    /**
     * Key in the job's returned map that holds the TaskInfo serialized as JSON, read by
     * updateRepairDataRes.
     */
    private static final String TASK_TASKINFO = "taskinfo";

    /**
     * Parameter key that carries the active model's attrkey to the task, both for validation and
     * for the dispatched job.
     */
    private static final String TASK_ATTRKEY = "attrkey";

    /**
     * Form id of the modal data-selection page, reused as the action id of its close callback.
     */
    private static final String QCBD_SELECTDATA = "qcbd_selectdata";

    /**
     * Records the stack-trace text when a task's validData call throws in setValidMessage.
     */
    private static final Log logger = LogFactory.getLog(RepairToolFormPlugin.class);
    /**
     * Registers click listeners for the three buttons and the selectdata control, tab-selection
     * and item-click listeners on guidecontent, and before-F7 listeners on four basedata fields.
     * The null checks skip the tab and basedata controls that the layout does not provide.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btnnext = this.getControl("btnnext");
        btnnext.addClickListener(this);
        Button btnprev = this.getControl("btnprev");
        btnprev.addClickListener(this);
        Button btnvaliddata = this.getControl("btnvaliddata");
        btnvaliddata.addClickListener(this);
        this.addClickListeners(new String[]{"selectdata"});

        // Tab selection goes to tabSelected, which clears an entity or data choice that does not
        // fit the newly active tab.
        Tab tabGuidecontent = this.getView().getControl("guidecontent");
        if (tabGuidecontent != null) {
            tabGuidecontent.addTabSelectListener(this);// 选项卡切换时增加校验
            tabGuidecontent.addItemClickListener(this);
        }

        BasedataEdit f7Control = (BasedataEdit) getView().getControl("entity");
        if (null != f7Control) {
            f7Control.addBeforeF7SelectListener(this);
        }
        f7Control = (BasedataEdit) getView().getControl("biztype");
        if (null != f7Control) {
            f7Control.addBeforeF7SelectListener(this);
        }
        f7Control = (BasedataEdit) getView().getControl("biztype_pro"); // 检验方案标准业务类型
        if (null != f7Control) {
            f7Control.addBeforeF7SelectListener(this);
        }
        f7Control = (BasedataEdit) getView().getControl("entryobjectid");
        if (null != f7Control) {
            f7Control.addBeforeF7SelectListener(this);
        }

    }

    /**
     * Config rows are topped up and saved before the combo is rebuilt. The combo items are set on
     * both the view control and the model property, so the displayed items and the stored values
     * line up.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.addEntryKeyData(this.getTabRepairToolModelLst());
        // 设置检验方案
        setInspproBiztypeCombo();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

    }

    /**
     * Narrows each picker by field. entity is limited to objects whose bizapp cloud number is QMC
     * and whose number is not like "%_ext". biztype is limited to domain "8". biztype_pro is
     * filtered through bitypeProBeforeF7. entryobjectid is limited to the active tab's entity
     * numbers.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String sourceId = evt.getProperty().getName();
        ListShowParameter showParameter =(ListShowParameter)evt.getFormShowParameter();
        switch (sourceId) {
            case "entity":
                QFilter qFilter = new QFilter("bizapp.bizcloud.number", "=", "QMC");
                qFilter.and("number", "not like", "%_ext");
                showParameter.getListFilterParameter().setFilter(qFilter);
                break;
            case "biztype":
                showParameter.getListFilterParameter().setFilter(new QFilter("domain", "=", "8"));
                break;
            case "biztype_pro":
                bitypeProBeforeF7(evt, showParameter);
                break;
            case "entryobjectid":
                RepairToolModel model = getTabModel();
                // The filter 1 != 1 matches nothing, so with no tab model the picker shows an
                // empty list rather than every entity.
                QFilter qfilters = new QFilter("1", "!=", "1");
                if (model != null) {
                    qfilters = new QFilter("number", "in", model.getEntitynumbers());
                }
                showParameter.getListFilterParameter().setFilter(qfilters);
                break;
            default:
                break;
        }
    }

    /**
     * Only datarepair is checked. When "repair by bill" (isbyfixbill) is ticked and dataid_tag is
     * blank, a tip is shown and the operation is cancelled.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "datarepair":
                // 判断是否根据单据修复
                if(DynamicObjDataUtil.getDataModelBooleanData(this.getModel(), "isbyfixbill") &&
                        StringUtils.isBlank(DynamicObjDataUtil.getDataModelStringData(this.getModel(), "dataid_tag"))) {
                    getView().showTipNotification(ResManager.loadKDString("请选择数据。", "RepairToolFormPlugin_9", "qmc-qcbd-formplugin", new Object[0]));
                    args.setCancel(Boolean.TRUE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * After datarepair, the active tab's task is launched through dispatch. tag_no and tag_yes
     * pass "0" or "1" with the active tab's attrkey to DataRepairUpgradeHelper.updateDataStatus.
     * The navigation check compares the config attrvalue against "1" and "2".
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String oprKey = source.getOperateKey();
        switch (oprKey) {
            case "datarepair":
                RepairToolModel model = getTabModel();
                if (model != null) {
                    this.dispatch(model);
                }
                break;
            case "tag_no":
                RepairToolModel noModel = getTabModel();
                if (noModel != null) {
                    // 更新数据修复状态
                    DataRepairUpgradeHelper.updateDataStatus(noModel.getAttrkey(), "0");
                }
                break;
            case "tag_yes":
                RepairToolModel yesModel = getTabModel();
                if (yesModel != null) {
                    // 更新数据修复状态
                    DataRepairUpgradeHelper.updateDataStatus(yesModel.getAttrkey(), "1");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Routes each control before its click event. next and prev go through the repair-status
     * check, which may cancel the click. The validate button cancels the click when validation
     * fails. selectdata opens the modal picker.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control ctl = (Control)evt.getSource();

        switch (ctl.getKey()) {
            case "btnnext":
            case "btnprev":
                this.isRepairValidBeforeClick(evt);
                break;
            case "btnvaliddata":
                this.valiData(evt);
                break;
            case "selectdata":
                openSelectData();
                break;
            default:
                break;
        }
    }

    /**
     * Runs only for clicks that beforeClick did not cancel. For next/prev it finds the active
     * tab's position in the model list and activates its neighbour. The bounds check makes next on
     * the last tab and prev on the first do nothing. Example: on tabpageap2, next activates
     * tabpageap3 and prev activates tabpageap1.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        RepairToolModel model = getTabModel();
        if (model != null && ("btnnext".equals(key) || "btnprev".equals(key))) {
            // 上一步、下一步：切换到前一个或后一个页签
            List<RepairToolModel> models = this.getTabRepairToolModelLst();
            for (int i = 0; i < models.size(); i++) {
                // The neighbour index is computed on every pass, but it is used only when position
                // i holds the active tab.
                int index = "btnnext".equals(key) ? i + 1 : i - 1;
                if (StringUtils.equalsIgnoreCase(models.get(i).getTabkey(), model.getTabkey()) && index >= 0 && index < models.size()) {
                    Tab tab = this.getView().getControl("guidecontent");
                    tab.activeTab(models.get(index).getTabkey());
                }
            }
        }
    }

    /**
     * The biztype_pro picker is filtered by the biztype_combo value in bitypeProBeforeF7. So a new
     * combo value clears biztype_pro, because the earlier pick may not fit the new filter.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        // 根据选择检验业务类型改变值时，清空检验业务类型数值
        if (StringUtils.equals("biztype_combo", propName)) {
            this.getModel().setValue("biztype_pro",null);
        }
    }

    /**
     * Resets the entity and data fields when they do not fit the tab that getTabModel reports. If
     * no model resolves, the list stays empty and all three fields are cleared. Example: with
     * qcbd_biztype picked, moving to the bill-type tab, whose list holds only bos_billtype, clears
     * entryobjectid, dataid and dataid_tag.
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        // 取得标签模型
        RepairToolModel model = getTabModel();
        IDataModel dm = this.getModel();
        List<String> entityNumbers = new ArrayList<>();
        if (Objects.nonNull(model)) {
            entityNumbers = model.getEntitynumbers();
        }
        // 取得对象值
        DynamicObject entryObject = DynamicObjDataUtil.getDataModelDynamicObjectData(dm,"entryobjectid");
        String number = entryObject == null ? "" : entryObject.getString("number");
        if (!entityNumbers.contains(number)) {
            dm.setValue("entryobjectid", null);
            dm.setValue("dataid", null);
            dm.setValue("dataid_tag",null);
        }
        // When no entity is picked, the number is "" and the data fields are cleared as well.
        if (StringUtils.equalsIgnoreCase(number, "")) {
            dm.setValue("dataid", null);
            dm.setValue("dataid_tag",null);
        }
    }

    /**
     * 取得标签Model
     * @return java.util.List<kd.qmc.qcbd.formplugin.repairtool.model.RepairToolModel>
     */
    private List<RepairToolModel> getTabRepairToolModelLst() {
        // Builds a fresh list with new task objects on every call, so every getTabModel lookup
        // rebuilds it. The list order sets the next/prev sequence. A tab key's trailing digit
        // becomes the seq in addEntryKeyData.
        List<RepairToolModel> toolLst = new ArrayList<>(16);
        toolLst.add(new RepairToolModel("tabpageap", "biztype_updata", ResManager.loadKDString("业务类型", "RepairToolFormPlugin_0", "qmc-qcbd-formplugin", new Object[0]), Collections.singletonList("qcbd_biztype"), new RepaireBizTypeTask()));
        toolLst.add(new RepairToolModel("tabpageap1", "billtype_updata", ResManager.loadKDString("单据类型", "RepairToolFormPlugin_1", "qmc-qcbd-formplugin", new Object[0]), Collections.singletonList("bos_billtype"), new RepaireBillTypeTask()));
        toolLst.add(new RepairToolModel("tabpageap2", "bd_inspect_cfg_updata", ResManager.loadKDString("物料质检信息", "RepairToolFormPlugin_2", "qmc-qcbd-formplugin", new Object[0]), Collections.singletonList("bd_inspect_cfg"), new RepaireInspectCfgTask()));

        // The transaction-type tab accepts every number that getInheritChildNumberLst returns for
        // these five bills. The entryobjectid picker then lists exactly those numbers.
        List<String> allLst = MainEntityTypeUtil.getInheritChildNumberLst(new String[]{"qcp_baddealpbill", "qcp_inspecpbill", "qcp_inspecapplypbill", "qcbd_joininspect", "qcbd_acceptrecord"});
        toolLst.add(new RepairToolModel("tabpageap3", "transactype_updata", ResManager.loadKDString("质检事务类型", "RepairToolFormPlugin_7", "qmc-qcbd-formplugin", new Object[0]), allLst, new RepaireTransacTypeTask()));

        // 检验方案
        toolLst.add(new RepairToolModel("tabpageap4", "insppro_biztype_updata", ResManager.loadKDString("检验方案-业务类型字段", "RepairToolFormPlugin_8", "qmc-qcbd-formplugin", new Object[0]), Collections.singletonList("qcbd_inspectpro"), new RepaireInspproBiztypeTask()));
        return toolLst;
    }

    /**
     * 方法说明：发动数据处理任务
     * @param model
     * @return void
     */
    private void dispatch(RepairToolModel model) {
        // The task class name identifies the job two ways: it is the job's task class, and with
        // the prefix it forms the callback action id, such as qmc_repairdata_ followed by
        // RepaireTransacTypeTask's qualified name. Parameters are built as in setValidMessage:
        // attrkey, then the page values, then whatever the task's initParam adds. So the job
        // receives the same inputs that validation checked.
        if (model == null || model.getFactory() == null) {
            return;
        }
        String className = model.getFactory().getClass().getName();
        String jobName = QMC_REPAIRDATA_FIX + className;
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("qcbd");
        jobInfo.setJobType(JobType.REALTIME);
        String jobCaption = ResManager.loadKDString("数据修复执行进度", "RepairToolFormPlugin_10", "qmc-qcbd-formplugin", new Object[0]);
        jobInfo.setName(jobCaption);
        // 唯一任务标识
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(className);
        Map<String, Object> params = new HashMap<>(16);
        params.put(TASK_ATTRKEY, model.getAttrkey());
        this.setFvIniParams(params);
        model.getFactory().initParam(this.getView(), params);
        // The job runs with the current session language.
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setParams(params);
        // 回调加载方法
        CloseCallBack closeCallBack = new CloseCallBack(this, jobName);
        JobForm.dispatch(jobInfo, this.getView(), closeCallBack);
    }

    /**
     * 方法说明：设置页面参数
     * @param params
     * @return void
     */
    private void setFvIniParams(Map<String, Object> params) {
        // Copies four page values into the task parameters. entryobjectid is passed as its number
        // string, or "" when no entity is picked, not as the object.
        IDataModel dm = this.getModel();
        params.put("isrepairestard", DynamicObjDataUtil.getDataModelBooleanData(dm,"isrepairestard"));
        params.put("isbyfixbill", DynamicObjDataUtil.getDataModelBooleanData(dm, "isbyfixbill"));
        DynamicObject entryObject = DynamicObjDataUtil.getDataModelDynamicObjectData(dm,"entryobjectid");
        String number = entryObject == null ? "" : entryObject.getString("number");
        params.put("entryobjectid", number);
        params.put("dataid_tag", DynamicObjDataUtil.getDataModelStringData(dm, "dataid_tag"));
    }

    /**
     * 方法说明：异步任务完成
     * @param evt
     * @return void
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // This one handler serves two callbacks. For a repair job, the action id contains the
        // prefix. For the data-selection form, it equals qcbd_selectdata. A null return from the
        // selection form, such as closing without a choice, leaves dataid_tag and dataid as they
        // were. Otherwise dataid_tag gets the returned data and dataid gets a fixed display text.
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        if (actionId.contains(QMC_REPAIRDATA_FIX)) {
            // 刷新汇总页签
            updateRepairDataRes(returnData);
        } else {
            if (QCBD_SELECTDATA.equals(actionId)) {
                // 回填选择数据
                if (returnData != null) {
                    this.getModel().setValue("dataid_tag", returnData);
                    this.getModel().setValue("dataid", "selected part data");
                }
            }
        }
    }

    /**
     * 在系统配置中补充缺失的各页签修复标识
     * @param models
     * @return void
     */
    private void addEntryKeyData(List<RepairToolModel> models) {
        // Makes sure each loaded qmc_dataupdate_S config holds an entry row for every tab attrkey.
        // Existing rows, matched case-insensitively, are kept, so earlier statuses survive each
        // bind. New rows start with attrvalue "1", which the navigation check accepts. Save runs
        // even when nothing was added. With no matching config, nothing is changed.
        QFilter qfilters = new QFilter("number", "=", "qmc_dataupdate_S");
        // 读取配置
        DynamicObject[] configs = BusinessDataServiceHelper.load("qcbd_sysconfig",
            "entryentity.seq,entryentity.attrkey,entryentity.attrvalue,entryentity.attrkeycaption", qfilters.toArray());

        for (DynamicObject config : configs) {
            DynamicObjectCollection entryObjs = config.getDynamicObjectCollection("entryentity");

            for (RepairToolModel model : models) {
                Optional<DynamicObject> opObj = entryObjs.stream().filter(p -> StringUtils.equalsIgnoreCase(p.getString("attrkey"), model.getAttrkey())).findAny();
                if (opObj.isPresent()) {
                    continue;
                }
                DynamicObject entryObj = entryObjs.addNew();
                entryObj.set("attrkey", model.getAttrkey());
                entryObj.set("attrvalue", "1");
                String tabkey = model.getTabkey();
                // Only the tab key's last character is tested, so the regex effectively asks
                // whether it is a digit. Example: tabpageap3 gives seq 3, while tabpageap ends in
                // "p" and gives seq 0.
                String tabkeySuffix = tabkey.substring(tabkey.length() - 1);
                if (!tabkeySuffix.matches("^[+-]?\\d+[.\\d]?\\d*+$")) {
                    entryObj.set("seq", 0);
                } else {
                    entryObj.set("seq", Integer.valueOf(tabkeySuffix));
                }
                entryObj.set("attrkeycaption", model.getAttrkeyCaption());
            }
        }
        SaveServiceHelper.save(configs);

    }

    /**
     * 校验是否允许点击按钮
     * @param evt
     * @return java.lang.Boolean
     */
    private Boolean isRepairValidBeforeClick(BeforeClickEvent evt) {
        // Reads the config rows for the active tab's attrkey. The query returns flattened rows, so
        // values are read as entryentity.attrvalue. No matching row means an empty collection and
        // the click is allowed. Any blocking message cancels the click, so click never switches
        // tabs.
        Boolean isRepairFlag = Boolean.TRUE;
        RepairToolModel model = getTabModel();
        if (model == null) {
            return isRepairFlag;
        }
        QFilter qfilters = new QFilter("number", "=", "qmc_dataupdate_S");
        qfilters.and("entryentity.attrkey", "=", model.getAttrkey());
        DynamicObjectCollection configObjs = QueryServiceHelper.query("qcbd_sysconfig",
            "entryentity.attrkey,entryentity.attrvalue", qfilters.toArray());
        
        // 是否正在修复 ，是的话不允许切换修复页签
        Optional<DynamicObject> excuting = configObjs.stream().filter(p -> StringUtils.equalsIgnoreCase(p.getString("entryentity.attrvalue"), "2")).findAny();
        String strMsg = "";
        if (excuting.isPresent()) {
            strMsg = ResManager.loadKDString("数据修复中，请稍后再试。", "RepairToolFormPlugin_3", "qmc-qcbd-formplugin", new Object[0]);
        }
        // 是否未修复或未完成 不允许切换修复页签
        Optional<DynamicObject> other = configObjs.stream().filter(p -> !StringUtils.equalsIgnoreCase(p.getString("entryentity.attrvalue"), "1")).findAny();
        // The in-progress message takes precedence. The must-repair message is set only when no
        // row reads "2" but some row is not "1", for example "0".
        if (!excuting.isPresent() && other.isPresent()) {
            strMsg = ResManager.loadKDString("点击数据修复按钮，完成修复后方可点击上一步或下一步按钮。", "RepairToolFormPlugin_4", "qmc-qcbd-formplugin", new Object[0]);
        }
        if (strMsg.length() > 0) {
            isRepairFlag = Boolean.FALSE;
            QmcErrorCodeUtils.showMessge(this.getView(), QmcErrorCodeUtils.create("repaircode", strMsg));
            evt.setCancel(true);
        }
        return isRepairFlag;
    }

    /**
     * 数据校验
     * @param evt
     * @return void
     */
    private void valiData(BeforeClickEvent evt) {
        // With no active tab model, the click goes ahead without validation.
        Boolean isRepairFlag = Boolean.TRUE;
        RepairToolModel model = getTabModel();
        if (model == null) {
            return;
        }
        // 校验信息
        setValidMessage(evt, model, isRepairFlag);
    }

    /**
     * 方法说明：设置页面校验信息
     * @return void
     */
    private void setValidMessage(BeforeClickEvent evt, RepairToolModel model, Boolean isRepairFlag) {
        // Calls the task's validData synchronously with the same parameters dispatch would send. A
        // null or empty result passes. A non-empty result, or the stack trace of any exception, is
        // wrapped in the "validation failed: %s" text, shown, and cancels the click. Exceptions
        // are also logged.
        String strMsg = "";
        if (model == null || model.getFactory() == null) {
            return;
        }
        try {
            Map<String, Object> params = new HashMap<>(16);
            params.put(TASK_ATTRKEY, model.getAttrkey());
            this.setFvIniParams(params);
            model.getFactory().initParam(this.getView(), params);
            strMsg = model.getFactory().validData(params);
        }  catch (Exception ex) {
            strMsg = ExceptionUtils.getExceptionStackTraceMessage(ex);
            logger.error("validData:" + strMsg);
        } finally {
            if (strMsg != null && strMsg.length() > 0) {
                isRepairFlag = Boolean.FALSE;
                strMsg = String.format(ResManager.loadKDString("校验未通过：%s", "RepairToolFormPlugin_5", "qmc-qcbd-formplugin", new Object[0]), strMsg);
                QmcErrorCodeUtils.showMessge(this.getView(), QmcErrorCodeUtils.create("repaircode", strMsg));
                evt.setCancel(true);
            }
        }
    }

    /**
     * 方法说明：取得选按Model
     * @return kd.qmc.qcbd.formplugin.repairtool.model.RepairToolModel
     */
    private RepairToolModel getTabModel() {
        // Resolves guidecontent's current tab key to its model, or null when no model has that
        // key.
        Tab tab = this.getView().getControl("guidecontent");
        String currentTab = tab.getCurrentTab();
        return getTabRepairToolModel(currentTab);
    }

    /**
     * 方法说明：根据标签key取得标签对应的修复模型
     * @param tabkey
     * @return kd.qmc.qcbd.formplugin.repairtool.model.RepairToolModel
     */
    private RepairToolModel getTabRepairToolModel(String tabkey) {
        // Tab keys are compared case-insensitively and the first match wins.
        List<RepairToolModel> toolLst = this.getTabRepairToolModelLst();
        Optional<RepairToolModel> modelOpt = toolLst.stream().filter(p -> StringUtils.equalsIgnoreCase(p.getTabkey(), tabkey)).findFirst();
        RepairToolModel model = null;
        if (modelOpt.isPresent()) {
            model = modelOpt.get();
        }
        return model;
    }

    /**
     * 方法说明：根据修复结果提示执行信息
     * @param returnData
     * @return void
     */
    private void updateRepairDataRes(Object returnData) {
        // Acts only when the returned map has a taskinfo entry and the deserialized TaskInfo
        // reports the task ended. The task data is then parsed as JSON, and its success value
        // decides the message. Boolean.parseBoolean treats "true" in any case as true and every
        // other text as false. Failure shows "error:" plus errMsg, or nothing after it when errMsg
        // is absent.
        if (returnData == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>)returnData;
        if(result.containsKey(TASK_TASKINFO)){
            String taskInfoStr = (String) result.get(TASK_TASKINFO);
            TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
            if(taskInfo.isTaskEnd()){
                String data = taskInfo.getData();
                HashMap<String, Object> reData = JSON.parseObject(data, HashMap.class);
                // 任务执行结果
                Boolean success = Boolean.parseBoolean(reData.get("success").toString());
                if (success) {
                    QmcErrorCodeUtils.showMessge(this.getView(), QmcErrorCodeUtils.create("repaircode",ResManager.loadKDString("执行成功。", "RepairToolFormPlugin_6", "qmc-qcbd-formplugin", new Object[0]), 4));
                } else {
                    String errMsg = "";
                    if (reData.get("errMsg") != null) {
                        errMsg = reData.get("errMsg").toString();
                    }
                    QmcErrorCodeUtils.showMessge(this.getView(), QmcErrorCodeUtils.create("repaircode", "error:" + errMsg));
                }
            }
        }
    }

    /**
     * 设置定制型业务类型下拉列表
     * @return void
     */
    private void setInspproBiztypeCombo() {
        // Copies the biztype combo items of qcbd_inspectpro onto the page's biztype_combo. View
        // captions get the value appended, so an item named Standard with value 2 shows as
        // "Standard(2)". The model items keep the plain name. Both lists use the same values, so
        // the selected combo value is the scheme's own biztype value.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("qcbd_inspectpro");
        Map<String, IDataEntityProperty> fieldMap = mainEntityType.getAllFields();
        ComboProp bizTypeCombo = (ComboProp)fieldMap.get("biztype");
        List<ValueMapItem> inspproComboList = bizTypeCombo.getComboItems();
        List<ComboItem> curComboList = new ArrayList<>(inspproComboList.size());
        List<ValueMapItem> curComboModelList = new ArrayList<>(inspproComboList.size());
        for (ValueMapItem item : inspproComboList) {
            String itemStr = item.getValue();
            LocaleString itemName = item.getName();
            String itemNameStr = itemName.getLocaleValue();
            // 追加序号至名称
            itemNameStr = itemNameStr + "(" + itemStr + ")";

            // 界面ComboEdit字段
            ComboItem comItem = new ComboItem();
            LocaleString setItemName = new LocaleString(itemNameStr);
            comItem.setValue(itemStr);
            comItem.setCaption(setItemName);
            curComboList.add(comItem);

            // Model层Combo
            ValueMapItem valueMapItem = new ValueMapItem();
            valueMapItem.setValue(itemStr);
            valueMapItem.setName(itemName);
            curComboModelList.add(valueMapItem);
        }
        ComboEdit biztypeCombo = this.getView().getControl("biztype_combo");
        biztypeCombo.setComboItems(curComboList);

        ComboProp property = (ComboProp)this.getModel().getProperty("biztype_combo");
        property.setComboItems(curComboModelList);
    }

    /**
     * 选按指定数据
     * @return void
     */
    private void openSelectData() {
        // The form parameter is built before the entity check. With no entity picked, getEntityId
        // shows a tip and returns "", and nothing opens. Otherwise the entity number is passed as
        // entityid, and the close callback sends the choice to closedCallBack.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(QCBD_SELECTDATA);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        String entityId = getEntityId();
        if (StringUtils.isEmpty(entityId)) {
            return;
        }
        fsp.setCustomParam("entityid", entityId);
        fsp.setCloseCallBack(new CloseCallBack(this, QCBD_SELECTDATA));
        this.getView().showForm(fsp);
    }

    /**
     * 取得对象ID(实体对象)
     * @return java.lang.String
     */
    private String getEntityId() {
        // Returns the picked entity's number, or "" after showing a tip when none is picked.
        DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue("entryobjectid");
        if (dynamicObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择实体对象。", "KsqlToolBillPlugin_1", "qmc-qcbd-formplugin", new Object[0]));
            return "";
        }
        return dynamicObject.getString("number");
    }

    /**
     * 业务类型单据列表过滤方法
     * @param evt  单据列表选择事件
     * @param showParameter 动态表单参数
     */
    private void bitypeProBeforeF7(BeforeF7SelectEvent evt, ListShowParameter showParameter) {
        // Without a biztype_combo value, the picker is cancelled with a tip. Otherwise a fixed
        // sysconfig record is loaded from cache, and its entry whose attrkey equals the combo
        // value (case-sensitive here) supplies attrvalue as a business type id. The list is always
        // limited to domain "8", and to that single id when the id is positive. Example: combo
        // value "3" mapped to attrvalue 500 lists only record 500. With no mapping, biztypeId
        // stays 0 and all domain "8" types show.
        String bizTypeOldValue = DynamicObjDataUtil.getDataModelStringData(this.getModel(), "biztype_combo");
        if (StringUtils.isBlank(bizTypeOldValue)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择检验业务类型。", "RepairToolFormPlugin_11", "qmc-qcbd-formplugin", new Object[0]));
            evt.setCancel(Boolean.TRUE);
            return;
        }
        DynamicObject inspproBiztypeReflex = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(1597180334154288128L), "qcbd_sysconfig");
        DynamicObjectCollection reflexEntrys = inspproBiztypeReflex.getDynamicObjectCollection("entryentity");
        // 映射关系
        Optional<DynamicObject> bizTypeOpt = reflexEntrys.stream().filter(o -> StringUtils.equals(bizTypeOldValue, o.getString("attrkey"))).findFirst();
        Long biztypeId = 0L;
        if (bizTypeOpt.isPresent()) {
            biztypeId = bizTypeOpt.get().getLong("attrvalue");
        }
        QFilter qFilter = new QFilter("domain", "=", "8");
        if (biztypeId > 0) {
            qFilter.and("id", "=", biztypeId);
        }
        showParameter.getListFilterParameter().setFilter(qFilter);
    }
}
