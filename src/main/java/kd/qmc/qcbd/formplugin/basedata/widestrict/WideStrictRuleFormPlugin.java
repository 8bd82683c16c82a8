/*
 * Manages a four-row stage table, entryentity, that sets rules for moving between stages. After
 * data binding, each row gets its current stage from stage records numbered 1 to 4 by row
 * position, and some cells on rows 3 and 4 are locked. A change to the start-stage checkbox clears
 * it on the other rows and is weighed against the reset period field. Clicking a condition cell
 * opens a modal dialog, and closedCallBack writes the values it returns into the clicked row. The
 * F7 lookups for next stage and sampling plan are narrowed according to the current row index.
 */
package kd.qmc.qcbd.formplugin.basedata.widestrict;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class WideStrictRuleFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Resource project key passed to ResManager.loadKDString for every localized message here.
     */
    public static final String SYSTEMTYPE = "qmc-qcbd-formplugin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on these cells reach click(), which hands them to conditionClickEvent.
        this.addClickListeners("startcondition", "rstartcondition");
        // The plugin registers itself, so beforeF7Select can filter these three lookups.
        this.addF7Listener(this, "nextstage", "rnextstage", "sapplan");
    }

    private void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        BasedataEdit f7Control;
        for (String fieldName : f7Name) {
            f7Control = this.getView().getControl(fieldName);
            // A key with no control on the form is skipped.
            if (null != f7Control) {
                f7Control.addBeforeF7SelectListener(form);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setSkipNoField(true);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        for (int i = 0; i < changeSet.length; i++) {
            ChangeData changeData = changeSet[i];
            Object newValue = changeData.getNewValue();
            int rowIndex = changeData.getRowIndex();

            if (propName.equals("starttage")) { //当前字段为起算节点

                Long resetprd = (Long) model.getValue("resetprd");
                int length = entryEntity.size();

                // On rows 2 and 4 (indexes 1 and 3), start stage can be ticked only when the reset
                // period is not positive. For example, with resetprd 5 and row index 1 ticked, the
                // tick is reverted and a tip is shown. With resetprd 0 the tick stays and the
                // reset period field is disabled. Unticking, or a change on any other row, enables
                // the field again.
                if (rowIndex == 1 || rowIndex == 3) { //当是第2或第4行时，决定是否启用检验重置周期字段
                    if (newValue.equals(true)) {
                        if (resetprd > 0) {
                            //起算节点
                            model.beginInit();
                            // beginInit and endInit wrap the revert so setting the value does not
                            // raise propertyChanged again. updateCache and updateView then push
                            // the value to the client.
                            model.setValue("starttage", false, rowIndex);
                            model.endInit();
                            model.updateCache();
                            this.getView().updateView("starttage", rowIndex);
                            this.getView().showTipNotification(ResManager.loadKDString("重置周期大于0时，起始阶段只能为正常检验或加严检验。", "WideStrictRuleFormPlugin_0", SYSTEMTYPE));
                            // The return happens before the other rows are cleared, so the row
                            // that was ticked before keeps its tick. It also leaves any further
                            // change entries unprocessed.
                            return;
                        } else {
                            this.getView().setEnable(false, "resetprd");
                        }
                    } else {
                        this.getView().setEnable(true, "resetprd");
                    }
                } else {
                    this.getView().setEnable(true, "resetprd");
                }

                //将其它行的起算节点设置为false
                model.beginInit();
                // Inside init mode, every other row is set to false, so the changed row is the
                // only one that can stay ticked.
                for (int j = 0; j < length; j++) {
                    if (j != rowIndex) {
                        model.setValue("starttage", false, j);
                        this.getView().updateView("starttage", j);
                    }
                }
                model.endInit();
                model.updateCache();

            } else if (propName.equals("currentstage")) {
                //当前阶段
                DataEntityState dataEntityState = changeData.getDataEntity().getDataEntityState();
                // Takes the first property flagged as a business change and clears that flag, so
                // setting the current stage is not counted as a business edit. This assumes the
                // list is not empty.
                List<IDataEntityProperty> bizChangedProperties = dataEntityState.getBizChangedProperties();
                int ordinal = bizChangedProperties.get(0).getOrdinal();
                dataEntityState.setBizChanged(ordinal, false);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        //初始化阶段表格中的阶段
        initCurrentStages();
        // 不可用控制
        view.setEnable(false, 2, "rnextstage", "rstartcondition");
        // Row index 2 locks rnextstage and rstartcondition; row index 3 also locks sapplan. The
        // row index is passed explicitly, so these locks are per row.
        view.setEnable(false, 3, "sapplan", "rstartcondition", "rnextstage");

        FieldEdit startStage = this.getControl("starttage");
        // Makes the start-stage cell required input.
        startStage.setMustInput(true);
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Only the two condition cells open the dialog.
        if (Objects.nonNull(source) && (StringUtils.equals("startcondition", key) || StringUtils.equals("rstartcondition", key))) {
            this.conditionClickEvent(key);
        }
    }

    private void conditionClickEvent(String key) {
        // 获取当前速转松弛阶段行号
        int currentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        // The dialog receives the clicked key as type and the current row as rowNum. The dialog
        // must send rowNum back, because closedCallBack writes to that row.
        FormShowParameter billShowParameter = new FormShowParameter();
        billShowParameter.setFormId("qcbd_ws_condition");
        billShowParameter.setCaption(ResManager.loadKDString("条件设置", "WideStrictRuleFormPlugin_1", SYSTEMTYPE));
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customParams = new HashMap<>(2);
        customParams.put("type", key);
        customParams.put("rowNum", currentRowIndex);
        billShowParameter.setCustomParams(customParams);
        // 设置回调
        billShowParameter.setCloseCallBack(new CloseCallBack(this, "condition"));
        // The close callback uses action id condition, which closedCallBack checks before it reads
        // any data.
        this.getView().showForm(billShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if (event.getReturnData() != null && StringUtils.equals("condition", event.getActionId())) {
            HashMap<String, Object> returnData = (HashMap<String, Object>) event.getReturnData();
            // The returned map must carry rowNum, prop (the field key to set) and retrunInfo, the
            // text written into that field on that row.
            int rowNum = (int) returnData.get("rowNum");
            String prop = (String) returnData.get("prop");
            String value = (String) returnData.get("retrunInfo");
            this.getModel().setValue(prop, value, rowNum);

            // For startcondition, lotNum goes to contacceptnum and dayNum to acceptvaliddt, each
            // only when present. The other branch reads lotNum and unLotNum with no presence
            // check, so the dialog must return both as long values.
            if (StringUtils.equals(prop, "startcondition")) {
                // 从返回值中获得最终选中的批次
                if (Objects.nonNull(returnData.get("lotNum"))) {
                    long lotNum = (long) returnData.get("lotNum");
                    this.getModel().setValue("contacceptnum", lotNum, rowNum);
                }
                // 从返回值中获得最终选中的日
                if (Objects.nonNull(returnData.get("dayNum"))) {
                    long dayNum = (long) returnData.get("dayNum");
                    this.getModel().setValue("acceptvaliddt", dayNum, rowNum);
                }

            } else {
                // 从返回值中获得最终选中的检查批次数
                long lotNum = (long) returnData.get("lotNum");
                // 从返回值中获得最终选中的拒收时
                long unLotNum = (long) returnData.get("unLotNum");
                this.getModel().setValue("continspectnum", lotNum, rowNum);
                this.getModel().setValue("rejectnum", unLotNum, rowNum);
            }
        }
    }

    /**
     * 初始化当前阶段
     */
    private void initCurrentStages() {
        // Only stages numbered 1 to 4 that pass getStages' status and enable conditions are mapped
        // from number to id. Collectors.toMap throws if two records share a number.
        DynamicObjectCollection stages = getStages(new QFilter("number", "in", Arrays.asList("1", "2", "3", "4")));
        Map<Object, Object> stageMap = stages.stream().collect(Collectors.toMap(x -> x.get("number"), x -> x.get("id")));
        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount("entryentity");
        for (int i = 0; i < rowCount; i++) {
            // Row i gets stage number i+1, so row 0 maps to 1 and row 3 to 4. Any row past the
            // fourth gets null from the map.
            String stageNumber = String.valueOf(i + 1);
            model.setValue("currentstage", stageMap.get(stageNumber), i);
            model.setValue("ensuresave", true, i);
        }
    }

    private DynamicObjectCollection getStages(QFilter qfilter) {
        // Adds status C and enable 1 to the caller's filter and returns only id and number.
        return QueryServiceHelper.query("qcbd_widstrict_stage", "id, number", new QFilter[]{
                qfilter.and(new QFilter("status", "=", "C").and(new QFilter("enable", "=", "1")))});
    }

    /**
     * 新增基础资料的过滤设置
     */
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        if ("nextstage".equals(name) || "rnextstage".equals(name)) {
            // Both next-stage lookups get the row-dependent stage filter.
            showParameter.getListFilterParameter().setFilter(getStageFilter(name));
        }
        if ("sapplan".equals(name)) {
            showParameter.getListFilterParameter().setFilter(this.getPlanFilter());
        }
    }

    private QFilter getPlanFilter() {
        // Sampling type 6 is excluded on every row; type 5 is allowed only on row index 2. For
        // example, on row 0 the filter is samplingtype != 6 and != 5.
        QFilter qFilter = new QFilter("samplingtype", "!=", "6");
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        if (2 != rowIndex) {
            qFilter.and(new QFilter("samplingtype", "!=", "5"));
        }
        return qFilter;
    }

    /**
     * 获取当前阶段标准的基础资料过滤
     */
    private QFilter getStageFilter(String name) {
        IDataModel model = this.getModel();
        int rowIndex = model.getEntryCurrentRowIndex("entryentity");
        List<String> numberList = new LinkedList<>();
        // Allowed target stage numbers depend on row and field. Row 0 allows 2, 3, 4 for nextstage
        // and only 3 for rnextstage. Row 1 allows 1, 3, 4 or 1, 3. Row 2 allows 1, 2, 4 for
        // nextstage and none for rnextstage. Row 3 allows 1, 2, 3 for both, and any other row gets
        // an empty list.
        switch (rowIndex) {
            case 0:
                numberList = "nextstage".equals(name) ? Arrays.asList("2", "3", "4") : new LinkedList<String>() {{
                    add("3");
                }};
                break;
            case 1:
                numberList = "nextstage".equals(name) ? Arrays.asList("1", "3", "4") : Arrays.asList("1", "3");
                break;
            case 2:
                numberList = "nextstage".equals(name) ? Arrays.asList("1", "2", "4") : new LinkedList<>();
                break;
            case 3:
                numberList = Arrays.asList("1", "2", "3");
                break;
            default:
                break;
        }
        QFilter qFilter = new QFilter("number", "in", numberList);
        DynamicObjectCollection stages = getStages(qFilter);
        // The numbers are turned into ids through getStages, so the filter also carries its status
        // and enable conditions. The lookup list is then filtered by id.
        List idList = stages.stream().map(x -> x.get("id")).collect(Collectors.toList());
        return new QFilter("id", "in", idList);
    }
}
