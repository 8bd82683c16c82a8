/*
 * Drives the inspection application form by reacting to data binding, field changes, F7 selection,
 * operations and closed dialogs for a bill whose material rows (materialentry) each hold project
 * rows (subprojentry). Selection lists for inspection org, department, inspectors and quality org
 * are narrowed from the applying org or the inspection org. Field edits go through
 * propertyChanged, which rematches inspection schemes for the affected rows through
 * matchInspectPro and rebuilds or clears project data. The static M_INGORE_FIELDS map and the
 * form's model and view are the state every handler shares. initialize and registerListener attach
 * the grid and F7 listeners, and afterBindData then colours status cells and applies
 * transaction-type settings.
 */
package kd.qmc.qcbd.formplugin.inspecapply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.qmc.qcbd.business.commonmodel.helper.BizTypeHelper;
import kd.qmc.qcbd.business.commonmodel.helper.InspectStdHelper;
import kd.qmc.qcbd.business.commonmodel.helper.LotNumberHelper;
import kd.qmc.qcbd.business.commonmodel.helper.basedata.TransacTypeHelper;
import kd.qmc.qcbd.business.commonmodel.helper.control.CommonViewControlHelper;
import kd.qmc.qcbd.business.commonmodel.inspectpro.InspectDealArgs;
import kd.qmc.qcbd.business.commonmodel.inspectpro.InspectProDimenHelper;
import kd.qmc.qcbd.business.commonmodel.inspectpro.InspectProGlobalCache;
import kd.qmc.qcbd.business.commonmodel.inspectpro.InspectProMatchHelper;
import kd.qmc.qcbd.business.commonmodel.inspectpro.voluation.InspproVoluationKeyModel;
import kd.qmc.qcbd.business.commonmodel.inspectpro.voluation.impl.InspectProVoluationApply;
import kd.qmc.qcbd.common.constant.InspecapplyConst;
import kd.qmc.qcbd.common.enums.InspectApplyEnum;
import kd.qmc.qcbd.common.model.InspectProjModel;
import kd.qmc.qcbd.common.platform.org.PlatformOrgUnitServiceHelper;
import kd.qmc.qcbd.common.util.BillStatusUtil;
import kd.qmc.qcbd.common.util.BizChangeWinUtil;
import kd.qmc.qcbd.common.util.ControlUtil;
import kd.qmc.qcbd.common.util.DataModelUtil;
import kd.qmc.qcbd.common.util.DynamicObjDataUtil;
import kd.qmc.qcbd.common.util.DynamicObjPropUtil;
import kd.qmc.qcbd.common.util.MainEntityTypeUtil;
import kd.qmc.qcbd.common.util.OperationPrompt;
import kd.qmc.qcbd.common.util.UserUtil;
import kd.qmc.qcbd.formplugin.common.InSpecBillCommon;

/**
 * 功能说明：检验申请单插件
 *
 */
public class InspecApplyBillPlugin extends InSpecBillCommon implements EntryGridBindDataListener, AfterF7SelectListener {
    /**
     * 忽略变更字段
     */
    private static final Map<String, Integer> M_INGORE_FIELDS = new HashMap<>(16);

    static {
        //变更时忽略的字段
        M_INGORE_FIELDS.put("materielid_id", -1);
        // Both entries use -1, the same marker beforeClosed uses for billstatus. The map is filled
        // once when the class loads, is shared by every instance, and is handed to setIgnorePro
        // for each changed value in propertyChanged.
        M_INGORE_FIELDS.put("joininspectflag", -1);
    }

    /**
     * Registers this plugin as the data-bind listener of the material grid so that
     * entryGridBindData runs. The null check lets a form layout without that grid load without
     * failing.
     */
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getView().getControl("materialentry");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
    }

    /**
     * Attaches the before-F7 filters dispatched in beforeF7Select and the after-F7 handler for
     * check items. Unlike in initialize, these controls are not null-checked, so each of the six
     * fields must exist on the form.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit inspecorgct = this.getView().getControl("inspecorg");//检验组织
        inspecorgct.addBeforeF7SelectListener(this);

        BasedataEdit f7Control = this.getView().getControl("inspedeptid");
        f7Control.addBeforeF7SelectListener(this);

        BasedataEdit matchflag = this.getView().getControl("matchflag");
        matchflag.addBeforeF7SelectListener(this);

        BasedataEdit checkitems = this.getView().getControl("checkitems");
        checkitems.addAfterF7SelectListener(this);

        BasedataEdit joinInspector = this.getView().getControl("joininspector");
        joinInspector.addBeforeF7SelectListener(this);

        BasedataEdit qualityOrg = this.getView().getControl("qualityorg");//质量组织
        qualityOrg.addBeforeF7SelectListener(this);
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object org = this.getModel().getValue("org");
        if (org != null) {
            // The applying org's primary key is parsed as a long from its string form, so it must
            // be numeric. The first org returned becomes the default inspection org. If the list
            // is empty, the field stays blank.
            List<Long> deftoOrgs = PlatformOrgUnitServiceHelper.getAllToOrg("", "06", Long.parseLong(((DynamicObject) org).getPkValue().toString()), true);
            if (!deftoOrgs.isEmpty()) {
                this.getModel().setValue("inspecorg", deftoOrgs.get(0));
            }
        }
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //选中物料的第一行
        CommonViewControlHelper.selectFirstMatRow(getModel(), getView(), "materialentry", "materielid");

        // Colouring runs after the first material row is selected and before transacTypeDeal.
        // transacTypeDeal may write header fields and rematch schemes for newly drawn rows.
        changeColor();
        //单据数据加载时，处理事务类型
        transacTypeDeal();
        //业务类型流转优化，处理流转字段的控制
        BizTypeHelper.qrouteDeal(this.getView());
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        IDataModel md = this.getModel();
        // The comparison ignores case, so a lowercase status also enables lot-number binding. Any
        // other status, or none, leaves the grid bind untouched.
        String billStatusStr = DynamicObjDataUtil.getDataModelStringData(md, "billstatus");
        //仅单据状态为A时启用
        if (StringUtils.equalsIgnoreCase(billStatusStr, "A")) {
        LotNumberHelper.lotnumberEntryGridBind(this.getModel(),
                this.getView(), e, "materialentry", "materielid");
        }
    }

    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        // Only billstatus goes into this one-entry map, with the -1 marker that M_INGORE_FIELDS
        // uses for its fields.
        evt.setSkipNoField(true);
        Map<String, Integer> ingoreFields = new HashMap<String, Integer>(1);
        ingoreFields.put("billstatus", -1);
        BizChangeWinUtil.setIngoreHeadFields(getModel(), ingoreFields);
    }

    /**
     * Resets each copied material row. A row without materialcfg loses its material, unit and base
     * unit. Every joint-inspection project row returns to status P, and scsystem becomes "qmc".
     * For example, with two rows where only the second lacks materialcfg, only the second row's
     * three fields are cleared.
     */
    public void afterCopyData(EventObject e) {

        IDataModel model = this.getModel();
        DynamicObjectCollection matEntrys = model.getEntryEntity("materialentry");
        for (int i = 0; i < matEntrys.size(); i++) {
            if (null == model.getValue("materialcfg", i)) {
                model.setValue("materielid", null, i);
                model.setValue("unit", null, i);
                model.setValue("baseunit", null, i);
            }
            DynamicObjectCollection projEntrys = matEntrys.get(i).getDynamicObjectCollection("subprojentry");
            for (DynamicObject projEntry : projEntrys) {
                // The project row is changed on the entity itself. This raises no property-change
                // event and does not refresh the grid, so subprojentry is refreshed once after all
                // material rows.
                if (projEntry.getBoolean("isjoininspect")) {
                    projEntry.set("joininspectstatus", InspectApplyEnum.JOININSPECTSTATUS_ENUM.P.name());
                }
            }
            model.setValue("scsystem", "qmc", i);
        }

        this.getView().updateView("subprojentry");
    }

    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Dispatches on the property name of the F7 field. Fields not listed here get only what
        // super.beforeF7Select applied.
        String sourceId = event.getProperty().getName();
        switch (sourceId) {
            case "inspectorid":
            case "joininspector":
                filterF7Inspector(event, model, view);
                break;
            case "inspedeptid": // 过滤检验责任部门
                filterF7InspectDept(event);
                break;
            case "unit":
                // Takes the material from the same row as the unit being chosen and passes it to
                // ControlUtil.unitCheck together with the event.
                int rowIndex = event.getRow();
                DynamicObject material = (DynamicObject) model.getValue("materielid", rowIndex);
                ControlUtil.unitCheck(event, this.getView(), material);
                break;
            case "inspecorg":
                filterF7Inspecorg(event);
                break;
            case "matchflag":
                InspectStdHelper.setFilterMatchflag(event, model, "subprojentry", "normtype");
                break;
            case "qualityorg":
                // The relation filter is built from a one-element list holding the applying org's
                // primary key.
                List<Long> orgIds = new ArrayList<Long>(1);
                orgIds.add(DynamicObjDataUtil
                        .getDynamicObjectPK(DynamicObjDataUtil.getDataModelDynamicObjectData(model, "org")));
                CommonViewControlHelper.beforeRelationOrgF7(event, orgIds);
                break;
            default:
                break;
        }
    }


    public void afterF7Select(AfterF7SelectEvent e) {

        // This runs for every after-F7 event, before the empty-selection check, so it also runs
        // when nothing was chosen.
        ControlUtil.setAfterF7InputPk(e);

        ListSelectedRowCollection selectedRowColls = e.getListSelectedRowCollection();
        if (selectedRowColls.isEmpty()) {
            return;
        }

        BasedataEdit basedataEdit = (BasedataEdit) e.getSource();
        String key = basedataEdit.getKey();
        if (StringUtils.equals("checkitems", key)) {
            // Only the checkitems control goes further. The project rows it edits belong to the
            // material row that is current when the selector closes.
            checkItemAfterF7(selectedRowColls, this.getModel().getEntryCurrentRowIndex("materialentry"));
        }

    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object source = e.getSource();
        // This is the row of the edited field, so the opposite bound, old value and match flag
        // below all come from the same project row.
        int rowIndex = e.getRowIndex();
        if (source instanceof FieldEdit) {
            FieldEdit fieldEdit = (FieldEdit) source;
            String fieldKey = fieldEdit.getFieldKey();
            BigDecimal downValue;
            BigDecimal topValue;
            BigDecimal oldValue;
            DynamicObject matchflag;
            switch (fieldKey) {
                case "topvalue":
                    downValue = DynamicObjDataUtil.getDataModelBigDecimalData(this.getModel(), "downvalue", rowIndex);
                    // The model still holds the value from before this postback, so oldValue is
                    // the previous top limit and downValue is the current lower limit of that row.
                    oldValue = DynamicObjDataUtil.getDataModelBigDecimalData(this.getModel(), "topvalue", rowIndex);
                    matchflag = DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "matchflag", rowIndex);
                    InspectStdHelper.topValueChange(model, view, e, matchflag, downValue, oldValue);
                    break;
                case "downvalue":
                    topValue = DynamicObjDataUtil.getDataModelBigDecimalData(this.getModel(), "topvalue", rowIndex);
                    // Mirrors the topvalue case. Here the top limit is the opposite bound, and the
                    // model's current downvalue is the old value.
                    oldValue = DynamicObjDataUtil.getDataModelBigDecimalData(this.getModel(), "downvalue", rowIndex);
                    matchflag = DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "matchflag", rowIndex);
                    InspectStdHelper.downValueChange(model, view, e, matchflag, topValue, oldValue);
                    break;
                case "specvalue":
                    // Field keys other than these three match no case and pass through unchanged.
                    InspectStdHelper.validSpecValue(model, view, e, "specvalue");
                    break;
            }
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {

        super.propertyChanged(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String propName = e.getProperty().getName();

        ChangeData[] valueSet = e.getChangeSet();

        // 检验方案匹配缓存
        InspectProGlobalCache inspectProGlobalCache = new InspectProGlobalCache();
        // The scheme cache and this org-to-departments map are created once per event. Every entry
        // in the change set shares them, so a batch edit of many rows reuses both. Both are
        // dropped when the method returns.
        Map<Long, List<Long>> deptsOfOrg = new HashMap<>(16);//记录检验组织下的所有部门

        for (ChangeData changeData : valueSet) {

            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            int rowIndex = changeData.getRowIndex();
            //设置变更忽略字段
            setIgnorePro(propName, changeData, M_INGORE_FIELDS);

            // 检验依据改变时
            if (InspectProDimenHelper.getBillFieldByType(getModel().getDataEntityType().getName(), getModel().getDataEntity().getDynamicObject("transactype")).contains(propName)
                    && !StringUtils.equals("biztype", propName)) {
                // A field that feeds scheme matching for this entity and transaction type
                // rematches only the changed row. biztype is excluded here and goes to
                // BizTypeHelper.biztypeChange instead. If inspecorg is also in that list, the
                // all-rows match in inspectOrgChange runs as well.
                matchInspectPro(buildRowSet(rowIndex), inspectProGlobalCache, new InspectDealArgs());
            }

            switch (propName) {
                case "materielid":
                    // The apply quantity is cleared before changeMaterialEvent runs, so nothing
                    // that method sets is overwritten by this clear.
                    model.setValue("applyqty", null, rowIndex);
                    changeMaterialEvent((DynamicObject) newValue, rowIndex);
                    break;

                case "biztype":
                    //业务类型相关字段联动处理
                    BizTypeHelper.biztypeChange(oldValue, this);
                    break;
                case "inspecorg"://检验组织
                    inspectOrgChange(changeData, inspectProGlobalCache, deptsOfOrg);
                    break;
                // The default label sits mid-switch. Java matches cases by value, not position, so
                // inspectstd, specvalue and the later cases are still reached.
                default:
                    break;
                case "inspectstd":
                    inspectStdChange(newValue, rowIndex);
                    break;
                case "specvalue":
                    InspectStdHelper.dealSpecValue(model, view, newValue, "specvalue", rowIndex);
                    break;
                case "joindept":
                case "joininspector":
                    // joindept and joininspector share one handler. It also receives the clears
                    // made by isJoinInspectItemChange.
                    afterBatchFillsetNullValue(propName, changeData, rowIndex);
                    break;
                case "isjoininspect"://参检项目
                    isJoinInspectItemChange(changeData);
                    break;
                case "transactype"://表头事务类型
                    // Both values are cast to DynamicObject. transacTypeChange does nothing when
                    // the new value is null.
                    transacTypeChange( (DynamicObject)oldValue, (DynamicObject) newValue);
                    break;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            // draw can be cancelled by beforeDraw. change only flags project rows and switches the
            // toolbar, and never cancels the operation.
            case "draw":
                beforeDraw(args);
                break;
            case "change":
                projItemAlter();
                break;
            case "selectinspectpro":// 选择检验方案
                EntryGrid entryGrid = this.getControl("materialentry");
                // buildInspectDealArgs puts only the first selected material row into the row set.
                // With no selection, the args keep their default row set.
                int[] selectRows = entryGrid.getSelectRows();
                InspectDealArgs inspectDealArgs = buildInspectDealArgs(selectRows);
                InspectProMatchHelper.selectInspectPro(this.getView(), this.getModel(), this, selectRows, inspectDealArgs);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        IFormView view = this.getView();
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        switch (operateKey) {
            case "rowstart":
            case "rowplan":
                // Status cells are recoloured after these row operations, since changeColor reads
                // inspectstatus from the current entity rows.
                changeColor();
                break;
            case "audit":
            case "unaudit":
                if (operationResult.isSuccess()) {
                    //先不触发值变更地设置执行中的单据状态，再设置操作后的单据状态
                    ControlUtil.setValueWithoutPropchange(getModel(), view, "billstatus", BillStatusUtil.getExcutingBillStatusByOpr(operateKey));
                    // This second write uses plain setValue, so propertyChanged fires for the
                    // final status, coming from the executing value set just before.
                    getModel().setValue("billstatus", BillStatusUtil.getBillStatusByOpr(operateKey));
                }
                break;
            case "savechange":
                if (operationResult.isSuccess()) {
                    view.showSuccessNotification(ResManager.loadKDString("变更保存成功。", "InspecApplyBillPlugin_8", "qmc-qcbd-formplugin", new Object[0]));
                } else {
                    view.showTipNotification(String.format(ResManager.loadKDString("变更保存失败：%s。", "InspecApplyBillPlugin_9", "qmc-qcbd-formplugin", new Object[0]), OperationPrompt.getErrorMessageStr(operationResult)));
                }
            // savechange has no break and falls into the empty default, which ends the switch.
            default:
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "inspectpro":
                //检验方案 更新返回值
                EntryGrid entryGrid = this.getControl("materialentry");
                // Selected rows are read when the dialog closes, not when it opened. A selection
                // changed in between decides which row is passed to updateInspectPro.
                int[] selectRows = entryGrid.getSelectRows();
                InspectDealArgs args = buildInspectDealArgs(selectRows);
                InspectProMatchHelper.updateInspectPro(closedCallBackEvent, selectRows, args);
                break;
            default:
                break;
        }
    }

    /**
     * Checks the inspection org, then the business type, and stops at the first missing one with a
     * tip and a cancelled operation. Empty material rows are removed only when both are set, so a
     * cancelled draw leaves the rows as they were.
     */
    private void beforeDraw(BeforeDoOperationEventArgs args) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("inspecorg");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择质检组织。", "InspecApplyBillPlugin_0", "qmc-qcbd-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        DynamicObject biztype = (DynamicObject) this.getModel().getValue("biztype");
        if (biztype == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务类型。", "InspecApplyBillPlugin_3", "qmc-qcbd-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        //删除物料行空的行
        ControlUtil.deleteEmptyRows(this.getModel(), "materialentry", "materielid");
    }

    private void filterF7Inspector(BeforeF7SelectEvent event, IDataModel model, IFormView view) {
        // Without an inspection org the selector does not open. With one, users are limited by the
        // filter UserUtil builds from that org's key. That key is cast to Long, so it must be a
        // Long.
        if (model.getValue("inspecorg") == null) {
            view.showTipNotification(ResManager.loadKDString("请选择质检组织。", "InspecApplyBillPlugin_0", "qmc-qcbd-formplugin", new Object[0]));
            event.setCancel(true);
        } else {
            DynamicObject inspecorg = (DynamicObject) model.getValue("inspecorg");
            QFilter inspectorFilter = UserUtil.getQualityOrgUserByOrgid((Long) inspecorg.getPkValue());
            event.addCustomQFilter(inspectorFilter);
        }
    }

    /**
     * 过滤 检验责任部门 选择范围
     * @param event
     */
    private void filterF7InspectDept(BeforeF7SelectEvent event) {
        IDataModel dataModel = this.getModel();
        DynamicObject inspecorg = (DynamicObject) dataModel.getValue("inspecorg"); // 检验组织
        if (Objects.isNull(inspecorg)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择质检组织。", "InspecApplyBillPlugin_0", "qmc-qcbd-formplugin", new Object[0]));
            event.setCancel(Boolean.TRUE);
        } else {
            List<Long> orgIds = new ArrayList<Long>();
            orgIds.add((Long)inspecorg.getPkValue());
            // Departments come from the admin-org relation of the inspection org. If that list is
            // empty, no filter is set and the selector opens unfiltered.
            List<Long> deptOrgs = OrgUnitServiceHelper.getAdminOrgRelation(orgIds, true);
            if (!deptOrgs.isEmpty()) {
                QFilter qFilter = new QFilter("id", "in", deptOrgs);
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        }
    }

    /**
     * 过滤 检验组织 选择范围
     * @param event
     */
    private void filterF7Inspecorg(BeforeF7SelectEvent event) {
        DynamicObject org = DynamicObjDataUtil
                .getDataModelDynamicObjectData(this.getModel(), "org"); // 申请组织
        if (org == null) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString( "请选择申请组织。", "InspecApplyBillPlugin_1",
                                    "qmc-qcbd-formplugin", new Object[0]));
            event.setCancel(true);
        } else {
            // Same call and arguments as afterCreateNewData. While the applying org is unchanged,
            // the org defaulted on a new bill is the first entry of this list. An empty list adds
            // no filter.
            List<Long> deftoOrgs = PlatformOrgUnitServiceHelper.getAllToOrg("", "06",
                    Long.parseLong(org.getPkValue().toString()),true);// 检验组织
            if (!deftoOrgs.isEmpty()) {
                QFilter qFilter = new QFilter("id", "in", deftoOrgs);
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        }
    }

    private void isJoinInspectItemChange(ChangeData changeData) {
        // Only unchecking clears anything; checking the flag keeps joint department and inspector.
        // The clears go through setValue, so they reach afterBatchFillsetNullValue. That handler
        // finds the flag false and writes null again without a further event.
        if (!(Boolean) changeData.getNewValue()) {
            int rowIndex = changeData.getRowIndex();
            int parentRowIndex = changeData.getParentRowIndex();
            getModel().setValue("joindept", null, rowIndex, parentRowIndex);
            getModel().setValue("joininspector", null, rowIndex, parentRowIndex);
        }
    }

    private void afterBatchFillsetNullValue(String propName, ChangeData changeData, int rowIndex) {
        // rowIndex is the project row under the material row of the change. A value written to a row not
        // marked for joint inspection, for example by batch fill, is cleared again. The clear
        // fires no change, so this handler does not run a second time.
        DynamicObjectCollection subEntrys = DataModelUtil.getSubEntry(getModel(), "materialentry", "subprojentry", changeData.getParentRowIndex());
        if (!subEntrys.get(rowIndex).getBoolean("isjoininspect")) {
            ControlUtil.setValueWithoutPropchange(getModel(), this.getView(), propName, null,
                    rowIndex, changeData.getParentRowIndex());
        }
    }

    /**
     * 表头事务类型变更
     *
     * @param oldValue
     * @param newValue
     */
    private void transacTypeChange(DynamicObject oldValue, DynamicObject newValue) {
        // A cleared transaction type does nothing, so controls, header flags and matched schemes
        // keep their values.
        if (Objects.nonNull(newValue)) {
            IDataModel model = this.getModel();
            // 1、初始化检验事务类型相关控件
            initTransacTypeControl(newValue);

            // 2、重新 匹配检验依据
            boolean matchFlag = TransacTypeHelper.isChangeDimenOfTransacType(oldValue, newValue);

            //如果之前参检事务类型未勾选，但是变更后参检事务类型勾选，那么进行匹配
            if(Objects.nonNull(oldValue) && !oldValue.getBoolean("joininspectflag") && newValue.getBoolean("joininspectflag")){
                // Example: an old type with joininspectflag false and a new type with it true
                // forces a rematch even when isChangeDimenOfTransacType returns false. With no old
                // type, only that helper decides.
                matchFlag = true;
            }

            if (matchFlag) {
                // Every material row is rematched, using a fresh cache rather than the one of the
                // running propertyChanged call.
                Set<Integer> rowIndexSet = new HashSet<Integer>(16);
                for (int i = 0; i < model.getEntryRowCount("materialentry"); i++) {
                    rowIndexSet.add(i);
                }
                matchInspectPro(rowIndexSet, new InspectProGlobalCache(), new InspectDealArgs());
            }
        }
    }


    /**
     * 初始化根据检验事务类型设置 相关控件
     *
     * @param transacType
     */
    private void initTransacTypeControl(DynamicObject transacType) {
        // 修改检验项
        boolean inspItemMod = transacType.getBoolean("inspitemmodflg");
        IDataModel model = this.getModel();
        // Both header flags are written through setValue, so propertyChanged runs for them, and
        // joininspectflag is one of the M_INGORE_FIELDS entries. The add-item and delete-item
        // buttons follow the modify flag.
        model.setValue("inspitemmodflg", inspItemMod); // 是否变更检验项
        this.getView().setVisible(inspItemMod, "additem", "deleteitem");


        // 参检标识
        boolean newJoinFlag = transacType.getBoolean("joininspectflag");
        model.setValue("joininspectflag", newJoinFlag);// 事务类型 参检标识
    }


    /**
     * 改变列字体颜色
     */
    public void changeColor() {

        // Builds one style per material row on the inspectstatus cell and hands the whole list to
        // the grid at once. Status A gets one colour, B a second, and any other value, null
        // included, a third. With no rows, an empty list is passed.
        EntryGrid grid = (EntryGrid) this.getView().getControl("materialentry");
        List<CellStyle> rowStyle = new ArrayList<>();

        DynamicObjectCollection entrys = this.getModel().getEntryEntity("materialentry");
        for (int i = 0; i < entrys.size(); i++) {
            //行状态字段
            String inspectstatus = entrys.get(i).getString("inspectstatus");
            String color;
            if (InspectApplyEnum.INSPECTSTATUS_ENUM.A.name().equals(inspectstatus)) {
                color = "#FF903D";
            } else if (InspectApplyEnum.INSPECTSTATUS_ENUM.B.name().equals(inspectstatus)) {
                color = "#55A0F5";
            } else {
                color = "#26B175";
            }
            setColumsColor(rowStyle, color, "inspectstatus", i);
        }
        grid.setCellStyle(rowStyle);
    }

    /**
     * 根据动态列设置文本颜色
     *
     * @param rowStyle 样式集合
     * @param color    列字体颜色
     * @param column   若不是动态列就直接是数据库字段名
     * @param index    索引值
     */
    public static void setColumsColor(List<CellStyle> rowStyle, String color, String column, int index) {
        // Each call appends one new style to the caller's list. setStyles is called only after
        // colour, field and row are set.
        CellStyle cellStyle = new CellStyle();
        cellStyle.setForeColor(color);
        cellStyle.setFieldKey(column);
        cellStyle.setRow(index);
        cellStyle.setStyles();
        rowStyle.add(cellStyle);
    }

    private void inspectOrgChange(ChangeData changeData, InspectProGlobalCache inspectProGlobalCache, Map<Long, List<Long>> deptsOfOrg) {
        IDataModel model = this.getModel();
        DynamicObject inspectOrg = (DynamicObject) changeData.getNewValue();
        // Rows are read from the bill entity but cleared through model.setValue, so each clear
        // raises a change event for inspedeptid or inspectorid.
        DynamicObjectCollection entrys = model.getDataEntity(true).getDynamicObjectCollection("materialentry");
        Set<Integer> rowIndexSet = new HashSet<Integer>(16);
        for (int i = 0; i < entrys.size(); i++) {
            // Every row index is added whether or not anything was cleared, so the final rematch
            // covers all material rows. With no rows, the set is empty.
            rowIndexSet.add(i);
            DynamicObject entry = entrys.get(i);
            if (Objects.nonNull(inspectOrg)) {
                // 单据体存在 检验部门、检验人，校验是否需要清空。
                // 校验检验部门
                DynamicObject dept = entry.getDynamicObject("inspedeptid");
                DynamicObject inspector = entry.getDynamicObject("inspectorid");
                // The same deptsOfOrg map from propertyChanged is passed for every row and every
                // change in the event.
                boolean containDept = InspectProMatchHelper.isContainDept(inspectOrg, dept, deptsOfOrg);
                if (!containDept) {
                    this.getModel().setValue("inspedeptid", null, i);
                }
                // 校验检验人
                boolean containUser = InspectProMatchHelper.isContainUser(inspectOrg, inspector);
                if (!containUser) {
                    this.getModel().setValue("inspectorid", null, i);
                }
            } else {
                // A cleared inspection org empties department and inspector on every material row.
                this.getModel().setValue("inspedeptid", null, i);
                this.getModel().setValue("inspectorid", null, i);
            }
        }
        // 检验组织改变时
        matchInspectPro(rowIndexSet, inspectProGlobalCache, new InspectDealArgs());
    }

    /**
     * 第一次生成下游单据，匹配检验方案
     */
    private void matchInspProAfterDraw() {
        InspectProGlobalCache inspectProGlobalCache = new InspectProGlobalCache();
        Set<Integer> rowIndexSet = new HashSet<>();
        DynamicObjectCollection entrys = getModel().getEntryEntity("materialentry");
        for (int i = 0; i < entrys.size(); i++) {
            // Only rows marked as first drawn join the set, and drawNow is true exactly when there
            // is at least one. Example: first-drawn rows 0 and 2 give {0, 2} and true. With none,
            // an empty set and false are passed, and matchInspectPro is still called.
            if (DynamicObjPropUtil.isFirstDrawByDyo(entrys.get(i))) {
                rowIndexSet.add(i);
            }
        }
        InspectDealArgs args = new InspectDealArgs();
        args.setDrawNow(rowIndexSet.size() > 0);
        matchInspectPro(rowIndexSet, inspectProGlobalCache, args);
    }

    private void matchInspectPro(Set<Integer> rowIndexSet, InspectProGlobalCache inspectProGlobalCache, InspectDealArgs args) {
        // Fills the args with the current bill, the view, the valuation factory and the keys for
        // entry, org, department, inspector and standard. buildInspectDealArgs sets the same keys,
        // so a renamed field must change in both. The caller's row set replaces any set the args
        // held.
        args.setBillData(this.getModel().getDataEntity(true));
        args.setView(this.getView());
        args.setFactory(new InspectProVoluationApply());
        InspproVoluationKeyModel voluationKeyModel = args.getVoluationKeyModel();
        voluationKeyModel.setEntryKey("materialentry");
        voluationKeyModel.setInspectOrgKey("inspecorg");
        voluationKeyModel.setInspectDeptKey("inspedeptid");
        voluationKeyModel.setInspectUserKey("inspectorid");
        voluationKeyModel.setInspectStdKey("inspectstd");
        args.setRowIndexSet(rowIndexSet);
        InspectProMatchHelper.inspectProDeal(args, inspectProGlobalCache);
    }


    /**
     * 检验标准值改变事件
     *
     * @param newValue
     * @param rowIndex
     */
    private void inspectStdChange(Object newValue, int rowIndex) {
        IDataModel model = this.getModel();

        DynamicObjectCollection projEntrys = DataModelUtil.getSubEntry(model, "materialentry", "subprojentry", rowIndex);
        DynamicObject inspectionstd = (DynamicObject) newValue;
        // The project rows of this material row are emptied first, so every row from the previous
        // standard is lost, then refilled from the new standard.
        projEntrys.clear();

        InspectProjModel projModel = new InspectProjModel(false);
        projModel.setUnitField("unitid");
        InspectStdHelper.setProjEntryByStd(inspectionstd, projEntrys, projModel, false);

        // Direct set calls raise no change events, so the entry cache and the grid are refreshed
        // explicitly after the loop.
        for (DynamicObject projEntry : projEntrys) {
            //切换值，清除部门检验人
            projEntry.set("joindept", null);
            projEntry.set("joininspector", null);
            if (projEntry.getBoolean("isjoininspect")) {
                projEntry.set("joininspectstatus", InspectApplyEnum.JOININSPECTSTATUS_ENUM.P.name());
            }
        }
        model.updateEntryCache(projEntrys);
        this.getView().updateView("subprojentry");
    }

    private void checkItemAfterF7(ListSelectedRowCollection selectedRowColls, int rowIndex) {

        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObjectCollection subProjEntrys = DataModelUtil.getSubEntry(model, "materialentry", "subprojentry", rowIndex);

        // The focused project row and the chosen items go to the helper. The fields in
        // ITEM_AFTERF7_CLEARFIELDS are then emptied on each row it returns.
        int curProjRowIndex = model.getEntryCurrentRowIndex("subprojentry");

        InspectProjModel projModel = new InspectProjModel(false);
        projModel.setUnitField("unitid");

        DynamicObjectCollection returnDyos = InspectStdHelper.checkItemAfterF7(curProjRowIndex, selectedRowColls, subProjEntrys, projModel);

        for (DynamicObject returnDyo : returnDyos) {
            for (String field : InspecapplyConst.ITEM_AFTERF7_CLEARFIELDS) {
                returnDyo.set(field, null);
            }
        }
        model.updateEntryCache(subProjEntrys);

        // After the cache update, each project row's checkitems is written again through setValue,
        // which raises a change event per row.
        for (int i = 0; i < subProjEntrys.size(); i++) {
            model.setValue("checkitems", subProjEntrys.get(i).get("checkitems"), i);
        }

        view.updateView("subprojentry");
    }

    /**
     * 变更业务类型回调，覆写获取其他个性化checkbox响应事件
     *
     * @param result
     */
    @Override
    public void callBiztypeChange(MessageBoxResult result) {
        super.callBiztypeChange(result);
        IDataModel model = this.getModel();
        switch (result) {
            case Yes:
                DynamicObjectCollection matEntrys = model.getEntryEntity("materialentry");
                // Rows are deleted from the last index down so that each deletion leaves the
                // remaining indices in place. Deleting upward from 0 with three rows would delete
                // old rows 0 and 2, then fail at index 2.
                for (int i = matEntrys.size() - 1; i >= 0; i--) {
                    model.deleteEntryRow("materialentry", i);
                }
                // After clearing, the newentry operation runs, then the routing control and a
                // default transaction type for the new business type.
                this.getView().invokeOperation("newentry");
                //业务类型流转优化，处理流转字段的控制
                BizTypeHelper.qrouteDeal(this.getView());

                // 根据业务类型查找事务类型并设置默认值
                initTransacType();
                break;
            case Cancel:
                // Restores the previous business type from page cache key biztypetmp between
                // beginInit and endInit, so no property change fires and biztypeChange is not
                // entered again. updateCache and updateView then show the restored value.
                model.beginInit();
                model.setValue("biztype", this.getPageCache().get("biztypetmp"));
                model.endInit();

                model.updateCache();
                this.getView().updateView("biztype");
                break;
            default:
                break;
        }

    }

    private void projItemAlter() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        int curMatRowIndex = model.getEntryCurrentRowIndex("materialentry");
        // A negative index means no material row is current, so this only shows a tip.
        if (curMatRowIndex < 0) {
            view.showTipNotification(ResManager.loadKDString("请选择物料行。", "InspecApplyBillPlugin_4", "qmc-qcbd-formplugin", new Object[0]));
        } else {
            DynamicObject matEntry = model.getEntryEntity("materialentry").get(curMatRowIndex);
            // Any joined quantity above zero on the material row blocks the change for all of its
            // projects.
            if (matEntry.getBigDecimal("joinqty").compareTo(BigDecimal.ZERO) > 0) {
                view.showTipNotification(ResManager.loadKDString("检验单已生成，无法变更。", "InspecApplyBillPlugin_6", "qmc-qcbd-formplugin", new Object[0]));
            } else {
                DynamicObjectCollection proEntrys = matEntry.getDynamicObjectCollection("subprojentry");
                for (int i = 0; i < proEntrys.size(); i++) {
                    // Each project row with a joint inspection quantity of zero or less is
                    // flagged. Example: quantities 0, 5 and 0 flag rows 0 and 2, and the toolbar
                    // switches to change mode.
                    if (proEntrys.get(i).getBigDecimal("joininspectqty").compareTo(BigDecimal.ZERO) <= 0) {
                        model.setValue("alterflag", true, i);
                    }
                }
                // anyMatch also counts alterflag values that were already true before this call.
                if (proEntrys.stream().anyMatch(o -> o.getBoolean("alterflag"))) {
                    view.setVisible(Boolean.FALSE,
                            new String[]{"bar_new", "bar_audit", "bar_bizoperation", "push", "trackup", "bar_print", "bar_refresh"});
                    // Normal toolbar items are hidden, and savechange and bar_close are shown. The
                    // result of savechange is reported in afterDoOperation.
                    view.setVisible(Boolean.TRUE, new String[]{"savechange", "bar_close"});
                } else {
                    view.showTipNotification(ResManager.loadKDString("所有项目均已生成联合检验单，无可变更项目。", "InspecApplyBillPlugin_7", "qmc-qcbd-formplugin", new Object[0]));
                }
                view.updateView("subprojentry");
            }
        }
    }

    /**
     * 处理事务类型相关内容
     */
    private void transacTypeDeal() {

        DynamicObject transacType = DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "transactype");
        if (Objects.nonNull(transacType)) {
            // This runs on every data bind, not only the first. Controls are initialised from the
            // type, then first-drawn rows are rematched.
            initTransacTypeControl(transacType);
            matchInspProAfterDraw();
        }
        // 初次生成点下游无单据类型
        if (DynamicObjPropUtil.isFirstDrawByDyo(getModel().getDataEntity(true)) && Objects.isNull(transacType)) {
            // A first draw that arrived without a transaction type gets a default one here.
            initTransacType();
        }

        /**
         * 判断申请单物料行是否来源于不合格品处理通知单，如果是，则事务类型控制为不可修改
         */
        List<String> badDealBillEntityNames = MainEntityTypeUtil.getInheritChildNumberLst(new String[]{"qcp_baddealpbill"});
        // The loop stops at the first material row whose source entity is among the bill types
        // inheriting qcp_baddealpbill, and locks the transaction type field. Otherwise the field's
        // enabled state is left as it was.
        for (DynamicObject entry : this.getModel().getEntryEntity("materialentry")) {
            if (badDealBillEntityNames.contains(entry.getString("srcbillentity"))) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"transactype"});
                break;
            }
        }
    }

    private InspectDealArgs buildInspectDealArgs(int[] selectRows) {
        InspectDealArgs args = new InspectDealArgs();
        args.setBillData(this.getModel().getDataEntity(true));
        args.setView(this.getView());
        args.setFactory(new InspectProVoluationApply());
        InspproVoluationKeyModel voluationKeyModel = args.getVoluationKeyModel();
        voluationKeyModel.setEntryKey("materialentry");
        voluationKeyModel.setInspectOrgKey("inspecorg");
        voluationKeyModel.setInspectDeptKey("inspedeptid");
        voluationKeyModel.setInspectUserKey("inspectorid");
        voluationKeyModel.setInspectStdKey("inspectstd");
        // Only the first element of selectRows is used, so selected rows {3, 1} give the set {3}.
        // With no selection, no row set is assigned at all.
        if (selectRows.length != 0) {
            HashSet<Integer> rowIndexSet = new HashSet<>();
            rowIndexSet.add(selectRows[0]);
            args.setRowIndexSet(rowIndexSet);
        }
        return args;
    }
}
