/*
 * Drives a form for a bill whose material rows (matintoentity) each own inspection-item rows
 * (inspsubentity) and measured-value rows (submeasuredvalentity), keeping the three levels
 * consistent as the user edits. Field changes flow from propertyChanged and beforeFieldPostBack
 * into helpers that rebuild item rows from an inspection standard, recompute sample counts, drop
 * stale measurements and re-run inspection-profile matching. Item rows are tied to their
 * measurements by the item's uquuid, matched against each measurement's projuuid, so every path
 * that creates or copies item rows also assigns or carries that key. Popups are chained through
 * action ids: backTabData, selectdata and inspectpro in closedCallBack, and clearmeasurevalues in
 * confirmCallBack. Updating and clearing measured values go through an extension-point plugin
 * proxy whose hooks can cancel each step.
 */
package kd.qmc.qcbd.formplugin.inspection;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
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
import kd.qmc.qcbd.business.commonmodel.inspectpro.voluation.impl.InspectProVoluationJoinInspect;
import kd.qmc.qcbd.business.custom.ext.IJoinInspAfterUpdateMeasureVal;
import kd.qmc.qcbd.business.custom.ext.JoinInspUpdateMeasureValImpl;
import kd.qmc.qcbd.business.helper.inspectexecute.InspectBillHelper;
import kd.qmc.qcbd.business.helper.inspectexecute.InspectBillSampleHelper;
import kd.qmc.qcbd.business.helper.inspectexecute.InspectCkvalHelper;
import kd.qmc.qcbd.business.helper.inspectexecute.InspectCommonHelper;
import kd.qmc.qcbd.common.constant.inspect.InspItemInfo;
import kd.qmc.qcbd.common.constant.inspect.JoinInspUpdateMeasureArgs;
import kd.qmc.qcbd.common.constant.inspect.JoininspectConst;
import kd.qmc.qcbd.common.model.InspectProjModel;
import kd.qmc.qcbd.common.model.inspbill.project.CkSampleCaleModel;
import kd.qmc.qcbd.common.model.inspbill.project.CkSampleCaleResModel;
import kd.qmc.qcbd.common.util.BigDecimalUtil;
import kd.qmc.qcbd.common.util.BizChangeWinUtil;
import kd.qmc.qcbd.common.util.ControlUtil;
import kd.qmc.qcbd.common.util.DataModelUtil;
import kd.qmc.qcbd.common.util.DeptSetUtil;
import kd.qmc.qcbd.common.util.DynamicObjDataUtil;
import kd.qmc.qcbd.common.util.DynamicObjPropUtil;
import kd.qmc.qcbd.common.util.StringQMCUtil;
import kd.qmc.qcbd.common.util.UserUtil;
import kd.qmc.qcbd.formplugin.common.InSpecBillCommon;

/**
 * 联检通知单插件
 */
public class JoinInspectBillPlugin extends InSpecBillCommon
        implements EntryGridBindDataListener, AfterF7SelectListener, CellClickListener, RowClickEventListener {

    /**
     * Shared logger for callback tracing, notably the raw data returned to backTabDataCloseback.
     */
    private static final Log logger = LogFactory.getLog(JoinInspectBillPlugin.class);

    /**
     * Resource project passed to ResManager.loadKDString to look up the localized tip and
     * confirmation texts used when clearing measured values.
     */
    private static final String SYSTEM_TYPE = "qmc-qcbd-formplugin";

    /**
     * 添加插件事件
     */
    @Override
    public void initialize() {
        // The bind listener is attached here so entryGridBindData can adjust lot-number fields for
        // each material row as the grid renders; a form without the grid skips it.
        super.initialize();
        EntryGrid entryGrid = getView().getControl("matintoentity");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
    }

    /**
     * 添加事件监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Registers both F7 phases only where this class handles them: before-select filters or
        // caches state, after-select rebuilds item rows for inspectionstd and inspectionitem.
        super.registerListener(e);
        BasedataEdit inspectStd = this.getView().getControl("inspectionstd");
        inspectStd.addAfterF7SelectListener(this);
        inspectStd.addBeforeF7SelectListener(this);

        BasedataEdit matchFlag = this.getView().getControl("matchflag");
        matchFlag.addBeforeF7SelectListener(this);

        BasedataEdit joinInspector = this.getView().getControl("joininspector");
        joinInspector.addBeforeF7SelectListener(this);

        BasedataEdit inspectItem = this.getView().getControl("inspectionitem");
        inspectItem.addBeforeF7SelectListener(this);
        inspectItem.addAfterF7SelectListener(this);

        EntryGrid entryGrid = this.getView().getControl("matintoentity");
        if (entryGrid != null) {
            // The row-click listener makes entryRowClick refresh the measured-value summary
            // whenever the user switches material rows.
            entryGrid.addRowClickListener(this);
        }

        // Clicks in these two grids reach cellClick, which opens the measured-value popup for the
        // sampckvalstr and projckvalstr columns.
        InspectCkvalHelper.addCellClick("inspsubentity", this.getView(), this);
        // 添加分录行测量值调用
        InspectCkvalHelper.addCellClick("subsampleresentity", this.getView(), this);
    }

    /**
     * 数据绑定监听
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // After the parent binds data, the first material row is selected so the child grids show
        // its items, and field visibility follows the current business type.
        super.afterBindData(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        CommonViewControlHelper.selectFirstMatRow(model, view, "matintoentity",
                "materialid");
        CommonViewControlHelper.bizTypeChangeFieldVisible(model, this.getView());
        DynamicObjectCollection entrys = model.getEntryEntity("matintoentity");
        if (!entrys.isEmpty()) {
            // Each material row's lot-number control is set from its own material; this runs for
            // every row because the grid shows several materials at once.
            for (int i = 0; i < entrys.size(); ++i) {
                DynamicObject materialInfo =
                        entrys.get(i).getDynamicObject("materialid");
                LotNumberHelper.lotnumberEnable(model, view, materialInfo, i, Boolean.FALSE);
            }
        }
        // The measured-value summary strings are only rebuilt when there is at least one material
        // row to read them from.
        if (!model.getEntryEntity("matintoentity").isEmpty()) {
            InspectCkvalHelper.refreshCkValStr(model, view);
        }
        DynamicObject transacType =
                DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "transactype");
        // A bill without a transaction type keeps the default visibility, since
        // initTransacTypeControl reads flags from that object.
        if (Objects.nonNull(transacType)) {
            this.initTransacTypeControl(transacType);
        }
    }

    /**
     * 复制单据监听
     *
     * @param e
     */
    @Override
    public void afterCopyData(EventObject e) {
        // A copied bill would otherwise share item keys with its source, so every item row
        // receives a new uquuid and its measurements are re-pointed to it.
        super.afterCopyData(e);
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(Boolean.TRUE);
        DynamicObjectCollection matEntry = dataEntity.getDynamicObjectCollection("matintoentity");
        // 设置分录UUID唯一码，避免相同
        for (DynamicObject matRow : matEntry) {
            DynamicObjectCollection inspSubEntrys = matRow.getDynamicObjectCollection("inspsubentity");
            for (DynamicObject inspSubRow : inspSubEntrys) {
                String uquuid = Uuid16.create().toString();
                // The copied measured values follow their item to its new key.
                for (DynamicObject measure : matRow.getDynamicObjectCollection("submeasuredvalentity")) {
                    // Measurements are matched against the item's old uquuid, so this loop must
                    // run before the item's key is overwritten; swapping the order would leave
                    // every copied measurement detached. Example: item key K1 with two
                    // measurements whose projuuid is K1 both move to the new key K2.
                    if (StringUtils.equals(measure.getString("projuuid"), inspSubRow.getString("uquuid"))) {
                        measure.set("projuuid", uquuid);
                    }
                }
                inspSubRow.set("uquuid", uquuid);
            }
            // 刷新分录数据
            model.updateEntryCache(inspSubEntrys);

        }
        this.getView().updateView("inspsubentity");
    }

    /**
     * 添加单据关闭事件
     *
     * @param evt
     */
    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        // Fields without a bound property are skipped in the unsaved-change check.
        super.beforeClosed(evt);
        evt.setSkipNoField(true);
        String billStatus =
                DynamicObjDataUtil.getDataModelStringData(this.getModel(), "billstatus");
        // In status B or C the close check is switched off entirely and the ignore list below is
        // never applied.
        if (StringQMCUtil.inside(billStatus, new String[] {"B", "C"})) {
            evt.setCheckDataChange(false);
            return;
        }
        // 检查分录字段是否变化，忽略无须检查的字段
        BizChangeWinUtil.setIngoreEntryFields(this.getModel(), "matintoentity",
                JoininspectConst.M_INGORE_ENTRYFIELDS);
    }

    /**
     * 暂存状态下按物料设置批号字段
     *
     * @param e
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Runs once per grid bind; in any status other than A the lot-number fields keep the state
        // set elsewhere.
        IDataModel md = this.getModel();
        String billStatusStr =
                DynamicObjDataUtil.getDataModelStringData(md, "billstatus");
        if (StringUtils.equalsIgnoreCase(billStatusStr, "A")) {
            LotNumberHelper.lotnumberEntryGridBind(this.getModel(), this.getView(), e, "matintoentity",
                    "materialid");
        }
    }

    /**
     * 分录行点击时刷新测量值显示
     *
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // The summary depends on the selected material row, so it is recomputed on every row click
        // rather than only on data load.
        InspectCkvalHelper.refreshCkValStr(this.getModel(), this.getView());
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        // Runs before the posted value reaches the model, so reading topvalue or downvalue here
        // returns the value held before this edit; the helpers receive it as oldValue to compare
        // with or restore.
        super.beforeFieldPostBack(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object source = e.getSource();
        int rowIndex = e.getRowIndex();
        if (source instanceof FieldEdit) {
            FieldEdit fieldEdit = (FieldEdit)source;
            String fieldKey = fieldEdit.getFieldKey();
            switch (fieldKey) {
                // Editing the upper limit is checked against the row's lower limit and comparison
                // symbol; the lower-limit case mirrors this with the upper limit.
                case "topvalue":
                    BigDecimal downValue =
                            DynamicObjDataUtil.getDataModelBigDecimalData(this.getModel(), "downvalue", rowIndex);
                    BigDecimal oldValue =
                            DynamicObjDataUtil.getDataModelBigDecimalData(this.getModel(), "topvalue", rowIndex);
                    DynamicObject matchflagTop =
                            DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "matchflag", rowIndex);
                    InspectStdHelper.topValueChange(model, view, e, matchflagTop, downValue, oldValue);
                    break;
                case "downvalue":
                    BigDecimal topValue =
                            DynamicObjDataUtil.getDataModelBigDecimalData(this.getModel(), "topvalue", rowIndex);
                    oldValue =
                            DynamicObjDataUtil.getDataModelBigDecimalData(this.getModel(), "downvalue", rowIndex);
                    DynamicObject matchflagDown =
                            DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "matchflag", rowIndex);
                    InspectStdHelper.downValueChange(model, view, e, matchflagDown, topValue, oldValue);
                    break;
                case "specvalue":
                    InspectStdHelper.validSpecValue(model, view, e, "specvalue");
                    break;
                // Edits to the actual sample quantity column are validated before the value is
                // applied.
                case "rinsqtyvalue":
                    // 样本数变化
                    InspectCkvalHelper.modifyRinsQty(e, model, view);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // One matching cache serves every change in this event, so a change set touching several
        // rows reuses lookups instead of repeating them per row.
        InspectProGlobalCache inspectProGlobalCache = new InspectProGlobalCache();

        IDataModel model = this.getModel();
        IFormView view = this.getView();
        for (ChangeData changeData : changeSet) {
            // 字段变化执行修改审计
            BizChangeWinUtil.dealEntryBizChange(changeData, propName, JoininspectConst.M_INGORE_ENTRYFIELDS);
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            int rowIndex = changeData.getRowIndex();

            // 检验特检版匹配维度字段变化
            if (InspectProDimenHelper.getBillFieldByType(this.getModel().getDataEntityType().getName(),
                    this.getModel().getDataEntity().getDynamicObject("transactype")).contains(propName)
                    && !StringUtils.equals("biztype", propName)) {
                // A header field (row -1) is a dimension of every material row.
                matchInspectPro(rowIndex < 0 ? this.buildRowSet(IntStream.range(0, model.getEntryRowCount("matintoentity"))
                        .boxed().toArray(Integer[]::new)) : this.buildRowSet(rowIndex), inspectProGlobalCache);
            }

            switch (propName) {
                case "biztype": // 业务类型切换
                    BizTypeHelper.biztypeChange(oldValue, this);
                    break;
                case "materialid": // 修改物料
                    this.materialChange(newValue, oldValue, rowIndex, inspectProGlobalCache);
                    break;
                case "inspectionstd": // 修改检验标准
                    this.inspectStdChange(newValue, rowIndex);
                    break;
                case "materialqty":// 联检数量变更后重新计算样本数
                    // A new inspection quantity changes the sample sizes of the row's inspection
                    // items, so they are recalculated with a zero base value.
                    InspectCommonHelper.updateSampAndProjSampQtyCommon(rowIndex, model, view, BigDecimal.ZERO,
                            Boolean.FALSE);
                    break;
                case "rinsqty":
                    InspectCkvalHelper.updateRinsQtyRealValue(changeData, model, view);
                    break;
                case "projqualifiyqty":
                case "projunqualifiyqty":
                    // 检验分录中合格数量/ 不合格数量
                    InspectCkvalHelper.projqulifyChange(model, view, changeData.getRowIndex());
                    break;
                case "projsamp": // 修改抽样方案
                    InspectCkvalHelper.updateProjSamp(changeData, model, view, false);
                    break;
                case "projsampqty":// 修改样本数量
                    InspectCkvalHelper.updateProjSampQty(changeData, model, view, false);
                    break;
                case "specvalue": // 修改规格值
                    InspectStdHelper.dealSpecValue(model, view, newValue, "specvalue", rowIndex);
                    // A new specification value invalidates measurements taken against the old
                    // one, so that item's measured rows are deleted.
                    InspectCkvalHelper.deleteSubMeasures(changeData.getRowIndex(), model, view);
                    break;
                case "inspectionitem": // 修改检验项目
                case "normtype": // 修改判定类型
                case "matchflag": // 修改比较符号
                case "topvalue": // 修改上限值
                case "downvalue": // 修改下限值
                    // Any change to how an item is judged (item, judgement type, symbol or limits)
                    // makes its existing measurements stale, so they are removed for that row.
                    InspectCkvalHelper.deleteSubMeasures(changeData.getRowIndex(), model, view);
                    break;
                case "transactype": // 交易类型切换
                    // The old value is passed along so transacTypeChange can decide whether
                    // profile matching must rerun.
                    this.transacTypeChange((DynamicObject)oldValue, (DynamicObject)newValue);
                    break;
                case "supplyorg": // 供应组织变化，更新部门字段值
                    // Keeps the supplying department consistent with the newly chosen supplying
                    // organization on the same row.
                    DeptSetUtil.changeBizOrg(this.getModel(), newValue, "supplydep", rowIndex);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * 列表操作之前的回调
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Routes operations by key; the moves and sample creation run before the platform executes
        // the operation, so the helpers can act on or stop it first.
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "previousentry": // 上一分录事件
                // Moving to the previous or next material row is prepared here; afterDoOperation
                // then refreshes the view for the row reached.
                ControlUtil.preEntryBeforeDoOpr(args, this.getModel(), this.getView(),
                        "matintoentity");
                break;
            case "nextentry": // 下一分录事件
                ControlUtil.nextEntryBeforeDoOpr(args, this.getModel(), this.getView(),
                        "matintoentity");
                break;
            case "createsamp": // 生成样本事件
                // Generates sample rows for the current material row before the createsamp
                // operation completes.
                InspectCkvalHelper.addEntryRow(this.getModel(), this.getView());
                break;
            case "deleteentry-inspitem":
                // Measurements of the selected inspection rows are deleted before the rows themselves
                // go.
                for (int inspRow : ((EntryGrid)this.getControl("inspsubentity")).getSelectRows()) {
                    InspectCkvalHelper.deleteSubMeasures(inspRow, this.getModel(), this.getView());
                }
                break;
            case "selectinspectpro":
                // 选择检验特检版
                EntryGrid entryGrid = (EntryGrid)this.getControl("matintoentity");
                // The current selection is taken from the material grid; buildInspectDealArgs only
                // uses the first selected index for matching.
                int[] selectRows = entryGrid.getSelectRows();
                InspectDealArgs inspectDealArgs = this.buildInspectDealArgs(selectRows);
                InspectProMatchHelper.selectInspectPro(this.getView(), this.getModel(), this, selectRows,
                        inspectDealArgs);
                break;
            default:
                break;
        }
    }

    /**
     * 列表操作之后的回调
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Post-operation handling: navigation refreshes the child grids, a new item row gets
        // initialized, and the two measured-value operations open their flows.
        super.afterDoOperation(args);
        String oprKey = args.getOperateKey();
        switch (oprKey) {
            case "previousentry":
            case "nextentry":
                // After the operation moved the focus, the material row now current is treated as
                // clicked so its items and summaries show.
                InspectCkvalHelper.clickMaterialRow(this.getModel(), this.getView());
                break;
            case "newentry-inspitem":
                // 检验分录点击新增后调用
                InspectBillHelper.addNewItemEntry(this.getView());
                break;
            case "updatemeasures":
                // Opens the list of bills to copy measured values from; the selection returns
                // through closedCallBack under action id selectdata.
                this.updateMeasureValues();
                break;
            case "clearmeasures":
                // Clearing is destructive, so it first asks for confirmation; the actual clearing
                // happens in confirmCallBack.
                this.clearMeasureValuesConfirm();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        BasedataEdit basedataEdit = (BasedataEdit)e.getSource();
        String key = basedataEdit.getKey();
        switch (key) {
            case "unit": {
                // Unit choices are checked against the material on the same row; the row comes
                // from the event because unit lives on the material row.
                int rowIndex = e.getRow();
                DynamicObject material =
                        (DynamicObject)this.getModel().getValue("materialid", rowIndex);
                ControlUtil.unitCheck(e, this.getView(), material);
                break;
            }
            case "inspectionstd":
                // The standard picker is set to single-select here; inspectStdAfterF7 then
                // rebuilds the row's items from what was picked.
                ControlUtil.setListSelectedMode((ListShowParameter)e.getFormShowParameter(), false);
                break;
            case "matchflag":
                // The symbol list is narrowed to those valid for the row's judgement type.
                InspectStdHelper.setFilterMatchflag(e, this.getModel(), "inspsubentity",
                        "normtype"); // 根据判定类型设置符号框值范围
                break;
            case "joininspector":
                DynamicObject org =
                        DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "org");
                // Inspectors are limited to users belonging to the bill's organization, so org is
                // expected to be filled before this picker opens.
                QFilter qFilter = UserUtil.getQualityOrgUserByOrgid(Long.valueOf(org.getLong("id")));// 判断职员归属的组织
                e.addCustomQFilter(qFilter);
                break;
            case "inspectionitem":
                // The current inspection row index is cached because afterF7Select needs it to
                // place the picked items; that later Integer.parseInt depends on this key having
                // been stored first.
                this.getPageCache()
                        .put("inspRowIndex",
                                String.valueOf(this.getModel().getEntryCurrentRowIndex("inspsubentity")));
                break;
            default:
                break;
        }
    }

    /**
     * 字段F7选择后的回调
     *
     * @param e
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
        // Sets the selected primary key into the field input before any branch runs, so it happens
        // even when nothing is selected.
        ControlUtil.setAfterF7InputPk(e);

        ListSelectedRowCollection selectedRowColls = e.getListSelectedRowCollection();
        if (selectedRowColls.isEmpty()) { // 如果选中行列表为空，直接返回
            return;
        }
        BasedataEdit basedataEdit = (BasedataEdit)e.getSource();
        String key = basedataEdit.getKey();
        switch (key) {
            case "inspectionstd":
                this.inspectStdAfterF7(selectedRowColls, e.getCurrentRowIndex());
                break;
            case "inspectionitem":
                // Items are inserted under the current material row, starting at the inspection
                // row cached in beforeF7Select.
                this.checkItemAfterF7(selectedRowColls, this.getModel().getEntryCurrentRowIndex(
                        "matintoentity"), Integer.parseInt(this.getPageCache().get(
                        "inspRowIndex")));
                break;
            default:
                break;
        }
    }

    /**
     * 单元格事件
     *
     * @param evt
     */
    @Override
    public void cellClick(CellClickEvent evt) {
        // Only grid clicks are handled; the columns below open the measured-value form whose
        // result returns under action id backTabData.
        EntryGrid source = (EntryGrid)evt.getSource();
        if (source == null) {
            return;
        }
        String fieldKey = evt.getFieldKey();
        switch (fieldKey) {
            case "sampckvalstr":
            case "projckvalstr":
                InspectCkvalHelper.showBillFieldForm(fieldKey, this.getModel(), this.getView(), this,
                        "backTabData", false);
                break;
            default:
                break;
        }
    }

    /**
     * Double-clicks have no handling; the method exists to satisfy CellClickListener.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    /**
     * 添加回调
     *
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        logger.info("检验单调用回调函数开始...");
        // Each popup opened by this form is told apart by its action id; unknown ids are ignored.
        String actionId = evt.getActionId();
        switch (actionId) {
            case "backTabData":
                this.backTabDataCloseback(evt);
                break;
            case "selectdata":
                this.updateMeasureValCloseback(evt);
                break;
            case "inspectpro":
                EntryGrid entryGrid = (EntryGrid)this.getControl("matintoentity");
                // The profile chosen in the popup is applied to the material rows selected now,
                // with the same first-row argument building used when the popup was opened.
                int[] selectRows = entryGrid.getSelectRows();
                InspectDealArgs args = buildInspectDealArgs(selectRows);
                InspectProMatchHelper.updateInspectPro(evt, selectRows, args);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Only the clear-measured-values confirmation is handled; other callback ids are left to
        // the parent.
        switch (callBackId) {
            case "clearmeasurevalues":
                this.clearMeasureValuesCallback(e);
                break;
            default:
                break;
        }
    }

    /**
     * 物料变化的操作封装
     *
     * @param newValue            物料新值
     * @param oldValue            物料旧值
     * @param rowIndex            修改物料实体行索引
     * @param inspectProGlobalCache 检验特检版全局缓存
     */
    private void materialChange(Object newValue, Object oldValue, int rowIndex, InspectProGlobalCache inspectProGlobalCache) {
        // Quantities are cleared only when a material is replaced, not when the first one is
        // entered, because the old figures belonged to a different material. Example: empty to M1
        // keeps quantities; M1 to M2 clears materialqty and rinsqty.
        IDataModel model = getModel();
        // 物料更换后，清空联检数量和样本数
        if (oldValue != null) {
            model.setValue("materialqty", null, rowIndex);
            model.setValue("rinsqty", null, rowIndex);
        }

        // A cleared material (null new value) skips the lot-number update.
        if (newValue instanceof DynamicObject) {
            DynamicObject material = (DynamicObject)newValue;
            LotNumberHelper.lotnumberEnable(this.getModel(), this.getView(), material, rowIndex, Boolean.TRUE);
        }

    }

    /**
     * 检验标准变化的操作封装
     *
     * @param newValue 检验标准新值
     * @param rowIndex 检验标准变更的分录行索引
     */
    private void inspectStdChange(Object newValue, int rowIndex) {
        // Removing the standard deletes the row's inspection items and sample information; a new
        // standard rebuilds the items only if the row has a materialcfg value.
        IDataModel model = getModel();
        IFormView view = getView();

        if (Objects.isNull(newValue)) {
            // 移出检验标准
            DataModelUtil.deleteSubEntry(model, view, "matintoentity",
                    "inspsubentity", rowIndex);
            InspectCkvalHelper.clearExampleInfo(model, view, rowIndex);
        } else {
            DynamicObject entry = model.getDataEntity(true)
                    .getDynamicObjectCollection("matintoentity").get(rowIndex);
            if (Objects.nonNull(entry.getDynamicObject("materialcfg"))) {
                // 更新检验分录
                DynamicObjectCollection projEntrys =
                        entry.getDynamicObjectCollection("inspsubentity");
                // The old items are discarded before the standard fills the collection, so items
                // never mix across standards.
                projEntrys.clear();
                InspectProjModel projModel = new InspectProjModel(true);
                InspectStdHelper.setProjEntryByStd((DynamicObject)newValue, projEntrys, projModel, true);
                for (DynamicObject projEntry : projEntrys) {
                    // Each rebuilt item gets a fresh key and an empty measured-value summary
                    // because no measurements belong to it yet.
                    projEntry.set("uquuid", Uuid16.create().toString());
                    projEntry.set("projckvalstr", InspectCkvalHelper.getCkValStr());
                }

                // 刷新检验分录缓存
                model.updateEntryCache(projEntrys);
                // 刷新数据包固化到服务端
                model.updateCache();
                // 刷新样本数
                InspectCommonHelper.updateSampAndProjSampQtyCommon(rowIndex, this.getModel(), this.getView(),
                        BigDecimal.ZERO, Boolean.FALSE);
                view.updateView("inspsubentity");
            }
        }
    }

    /**
     * 检验特检版匹配操作
     *
     * @param rowIndexSet           匹配的数据行索引
     * @param inspectProGlobalCache 检验特检版匹配缓存
     */
    private void matchInspectPro(Set<Integer> rowIndexSet, InspectProGlobalCache inspectProGlobalCache) {
        // Builds fresh matching arguments from the current bill data and hands the given rows to
        // the matching helper; the cache argument lets several calls in one event share lookups.
        InspectDealArgs args = new InspectDealArgs();
        args.setBillData(getModel().getDataEntity(true));
        args.setView(this.getView());
        args.setFactory(new InspectProVoluationJoinInspect());

        // 设置特检版估值KeyModel
        InspproVoluationKeyModel voluationKeyModel = args.getVoluationKeyModel();
        // The valuation model is told which entry holds material rows and which field receives the
        // matched standard.
        voluationKeyModel.setEntryKey("matintoentity");
        voluationKeyModel.setInspectStdKey("inspectionstd");
        // 设置匹配行索引
        args.setRowIndexSet(rowIndexSet);
        InspectProMatchHelper.inspectProDeal(args, inspectProGlobalCache);
    }

    /**
     * inspectionitem afterF7
     *
     * @param selectedRowColls 选中行
     * @param rowIndex         物料分录行索引
     * @param curProjRowIndex  当前检验分录行索引
     */
    private void checkItemAfterF7(ListSelectedRowCollection selectedRowColls, int rowIndex, int curProjRowIndex) {
        // Merges the picked items into the current material row's item list starting at
        // curProjRowIndex; the helper returns only the rows it wrote, and only those are reset.
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObjectCollection subProjEntrys =
                DataModelUtil.getSubEntry(model, "matintoentity", "inspsubentity",
                        rowIndex);
        InspectProjModel projModel = new InspectProjModel(true);
        DynamicObjectCollection returnDyos =
                InspectStdHelper.checkItemAfterF7(curProjRowIndex, selectedRowColls, subProjEntrys, projModel);
        // 更新检验分录
        for (DynamicObject returnDyo : returnDyos) {
            for (String field : JoininspectConst.ITEM_AFTERF7_CLEARFIELDS) {
                // Fields in ITEM_AFTERF7_CLEARFIELDS are reset on every written row so nothing
                // from a previous item carries over.
                returnDyo.set(field, null);
            }
            String uqUuid = returnDyo.getString("uquuid"); // uuid为空时生成
            // An existing key is kept so measurements already keyed to this row stay linked; only
            // rows without a key get a new one.
            if (kd.bos.util.StringUtils.isEmpty(uqUuid)) {
                returnDyo.set("uquuid", Uuid16.create().toString());
            }
            returnDyo.set("projckvalstr",
                    InspectCkvalHelper.getCkValStr());
        }

        // After caching, every item row's inspectionitem is written back through the model by
        // index so the model holds the same item values as the collection.
        model.updateEntryCache(subProjEntrys);
        for (int i = 0; i < subProjEntrys.size(); i++) {
            model.setValue("inspectionitem",
                    subProjEntrys.get(i).get("inspectionitem"),
                    i);
        }
        view.updateView("inspsubentity");
    }

    /**
     * inspectionstd afterF7
     *
     * @param selectedRowColls 选中行
     * @param rowIndex         行索引
     */
    private void inspectStdAfterF7(ListSelectedRowCollection selectedRowColls, int rowIndex) {
        // 更新检验明细
        IDataModel model = this.getModel();
        // The material row's item collection is emptied and refilled from the picked standards.
        DynamicObjectCollection projEntrys =
                DataModelUtil.getSubEntry(model, "matintoentity", "inspsubentity",
                        rowIndex);
        projEntrys.clear();
        InspectProjModel projModel = new InspectProjModel(true);
        InspectStdHelper.inspectStdAfterF7(selectedRowColls, projEntrys, projModel, true);
        model.updateEntryCache(projEntrys);
        for (DynamicObject projEntry : projEntrys) {
            projEntry.set("uquuid", Uuid16.create().toString());
            projEntry.set("projckvalstr", InspectCkvalHelper.getCkValStr());
        }

        // For a multi-row pick, the rows after rowIndex (one per extra selected entry) are deleted
        // from highest index down so lower indices stay valid. Example: 3 picks at row 2 deletes
        // row 4, then row 3.
        int selectLength = selectedRowColls.getEntryPrimaryKeyValues().length;
        if (selectLength > 1) {
            for (int i = selectLength; i > 1; i--) {
                model.deleteEntryRow("matintoentity", rowIndex + i - 1);
            }
        }

        for (DynamicObject inspsubEntry : projEntrys) {
            // Each item's sampling plan is written without firing propertyChanged, so the projsamp
            // branch there does not run; seq is 1-based, hence the minus one for the item row
            // index.
            ControlUtil.setValueWithoutPropchange(model, this.getView(), "projsamp",
                    inspsubEntry.getDynamicObject("projsamp"),
                    inspsubEntry.getInt("seq") - 1, rowIndex);
        }
        // 计算样本数
        InspectCommonHelper.updateSampAndProjSampQtyCommon(rowIndex, this.getModel(), this.getView(), BigDecimal.ZERO,
                Boolean.FALSE);
        this.getView().updateView("matintoentity");
        EntryGrid matGrid = this.getControl("matintoentity");
        matGrid.selectRows(rowIndex);
    }

    /**
     * 事务类型变化界面初始化
     *
     * @param oldValue 事务类型旧值
     * @param newValue 事务类型新值
     */
    private void transacTypeChange(DynamicObject oldValue, DynamicObject newValue) {
        // A cleared transaction type does nothing; a new one refreshes visibility, may rerun
        // matching, and always recalculates samples.
        if (Objects.nonNull(newValue)) {
            IDataModel model = this.getModel();
            this.initTransacTypeControl(newValue);
            // 检验特检版匹配维度匹配
            boolean matchFlag = TransacTypeHelper.isChangeDimenOfTransacType(oldValue, newValue);
            if (matchFlag) {
                // Row indices 0 to count-1 are collected, e.g. three material rows give {0, 1, 2},
                // with a new cache for this run.
                Set<Integer> rowIndexSet = new HashSet<>(16);
                for (int i = 0; i < model.getEntryRowCount("matintoentity"); i++) {
                    rowIndexSet.add(i);
                }
                this.matchInspectPro(rowIndexSet, new InspectProGlobalCache());
            }
            this.updateSampleVal();
        }
    }

    /**
     * 初始化事务类型对应控件
     */
    private void initTransacTypeControl(DynamicObject transacType) {
        // The item-modification flag is copied into the bill and shows or hides the item add,
        // delete and select buttons.
        boolean inspItemMod = transacType.getBoolean("inspitemmodflg");
        this.getModel().setValue("inspitemmodflg", inspItemMod);
        this.getView().setVisible(inspItemMod,
                new String[] {"additem", "deleteitem",
                        "selectjoininspect"});

        // The measured-value flag shows or hides the summary columns and the update-measure
        // button.
        boolean ckvalFlag = transacType.getBoolean("ckvalflag");
        this.getView().setVisible(ckvalFlag,
                new String[] {"projckvalstr", "sampckvalstr",
                        "updatemeasureitem"});
    }

    /**
     * 更新样本数
     */
    private void updateSampleVal() {
        IDataModel dm = this.getModel();
        DynamicObject billObj = dm.getDataEntity();
        // The sample-number rule is read once from the bill and applied to every qualifying
        // material row.
        String rule = InspectCommonHelper.getSampNumRule(billObj);
        DynamicObjectCollection matEntrys = dm.getEntryEntity("matintoentity");
        for (int i = 0; i < matEntrys.size(); i++) {
            DynamicObject matEntry = matEntrys.get(i);
            // Only material rows passing isFirstDrawByDyo are recalculated; others keep their
            // sample figures.
            if (DynamicObjPropUtil.isFirstDrawByDyo(matEntry)) {
                DynamicObjectCollection subProjEntrys = matEntry.getDynamicObjectCollection("inspsubentity");
                this.setProjectSample(subProjEntrys, matEntry, rule);
                // 设置实际样本数
                Optional<BigDecimal> maxProjSampQtyOpt = subProjEntrys.stream().map(
                        o -> o.getBigDecimal("projsampqty")).max(Comparator.naturalOrder());
                if (maxProjSampQtyOpt.isPresent()) {
                    BigDecimal maxProjSamQty = maxProjSampQtyOpt.get();
                    BigDecimal rinsQty = DynamicObjDataUtil.getDataModelBigDecimalData(dm, "rinsqty", i);
                    if (null == rinsQty || maxProjSamQty.compareTo(rinsQty) > 0) {
                        dm.setValue("rinsqty", maxProjSamQty, i);
                    }
                }
            }
        }
        this.getView().updateView("inspsubentity");
    }

    /**
     * 更新检验项目样本数
     *
     * @param subProjEntrys 检验分录
     * @param matEntry      物料分录
     * @param rule          抽样规则
     */
    private void setProjectSample(DynamicObjectCollection subProjEntrys, DynamicObject matEntry, String rule) {
        // 物料数量
        BigDecimal qty = matEntry.getBigDecimal("materialqty");
        // 物料单位
        DynamicObject unitObj = matEntry.getDynamicObject("unit");
        // Items without a sampling plan are skipped and keep their current quantities.
        for (DynamicObject subProjEntry : subProjEntrys) {
            DynamicObject projSamp = subProjEntry.getDynamicObject("projsamp");
            if (Objects.nonNull(projSamp)) {
                // The calculation takes the row's material quantity, unit and rule; the returned
                // plan, sample size and accept count replace the item's values.
                CkSampleCaleModel sampleModel = new CkSampleCaleModel(projSamp, qty, unitObj, rule);
                sampleModel.setSampeSchemObj(projSamp);
                CkSampleCaleResModel sampleResModel = InspectBillSampleHelper.getSampleInfo(sampleModel);
                subProjEntry.set("projsamp", sampleResModel.getSampleSchemObj());
                subProjEntry.set("projsampqty", sampleResModel.getRinsQty());
                subProjEntry.set("projacceptqty", sampleResModel.getAcceptyQty());
            }
        }

    }

    /**
     * 回调点击关闭窗口事件
     *
     * @param evt
     */
    private void backTabDataCloseback(ClosedCallBackEvent evt) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String status =
                DynamicObjDataUtil.getDataModelStringData(model, "billstatus");
        // Returned measured values are applied only in status A; in any other status the popup
        // result is ignored.
        if ("A".equals(status)) {
            Object returnData = evt.getReturnData();
            logger.info("检验单回调数据：returnData" + returnData);
            if (null != returnData) {
                // 传递过来的数据
                // key: 表单属性标识，value: 返回数据
                Map<String, DynamicObjectCollection> retDataMap = (HashMap)returnData;
                // 更新单据体的样本数&验收数
                InspectCkvalHelper.refreshSubSamp(retDataMap, model, view, false);
                // 更新检验结果
                InspectCkvalHelper.refreshSubInsp(retDataMap, model, view, false);
                // 刷新回传的分录数据
                InspectCkvalHelper.refreshBackTab(retDataMap, model, view);
                // 刷新测量值显示
                InspectCkvalHelper.refreshCkValStr(this.getModel(), view);
            }
        }
    }

    /**
     * 业务类型切换确认后的回调函数
     *
     * @param result
     */
    @Override
    public void callBiztypeChange(MessageBoxResult result) {
        // Runs after the user answers the business-type change prompt; Yes resets the material
        // rows, Cancel restores the previous value.
        super.callBiztypeChange(result);
        IDataModel model = this.getModel();
        switch (result) {
            case Yes:
                // 删除物料分录的所有数据
                model.deleteEntryData("matintoentity");
                // After all material rows are deleted, a fresh empty row is added through the
                // newentry operation so the bill is not left without rows.
                this.getView().invokeOperation("newentry");
                CommonViewControlHelper.bizTypeChangeFieldVisible(model, this.getView());
                this.initTransacType();
                break;
            case Cancel:
                // The previous business type saved in the page cache is restored without firing
                // propertyChanged, so the change prompt is not triggered again.
                ControlUtil.setValueWithoutPropchange(model, this.getView(), "biztype",
                        this.getPageCache().get("biztypetmp"));
                break;
            default:
                break;
        }
    }

    /**
     * 更新测量值回调
     *
     * @param evt 回调事件
     */
    private void updateMeasureValCloseback(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // Other return types, including no selection, end the flow without calling any hook.
        if (returnData instanceof ListSelectedRowCollection) {
            LinkedList<InspItemInfo> inspItemInfos =
                    this.buildInspItemInfos((ListSelectedRowCollection)returnData);
            JoinInspUpdateMeasureArgs args = new JoinInspUpdateMeasureArgs(inspItemInfos, this);
            PluginProxy<IJoinInspAfterUpdateMeasureVal> pluginProxy = this.getPluginProxy();
            // Plugins see the selected items with their measurements first and may cancel; the
            // view is updated by afterUpdateView only if none cancelled.
            pluginProxy.callAfter(plugin -> {
                plugin.afterSelectData(args);
                return null;
            });
            if (!args.isCancel()) {
                pluginProxy.callAfter(plugin -> {
                    plugin.afterUpdateView(args);
                    return null;
                });
            }
        }
    }

    /**
     * 构建联检通知单检验项目信息
     *
     * @param selectedRows 联检通知单返回数据
     * @return 联检通知单检验项目信息
     */
    private LinkedList<InspItemInfo> buildInspItemInfos(ListSelectedRowCollection selectedRows) {
        // The three key sets cover every selected bill, material row and item row; a row matches
        // only when all three of its ids appear.
        Set<Object> billIdSet = selectedRows.stream().map(x -> x.getPrimaryKeyValue()).collect(Collectors.toSet());
        Set<Object> matRowIdSet =
                selectedRows.stream().map(x -> x.getEntryPrimaryKeyValue()).collect(Collectors.toSet());
        Set<Object> inspRowIdSet =
                selectedRows.stream().map(x -> x.getSubEntryPrimaryKeyValue()).collect(Collectors.toSet());

        Set<String> uquuidSet = new HashSet<>(16);
        String inspItemSelectField = "id, "
                + "matintoentity.id, "
                + "matintoentity.inspsubentity.id, "
                + "matintoentity.inspsubentity.inspectionitem, "
                + "matintoentity.inspsubentity.inspectioncontent, "
                + "matintoentity.inspsubentity.keyquality, " + "matintoentity.inspsubentity.normtype, "
                + "matintoentity.inspsubentity.uquuid";
        // The query combines per-level ins, so it may also return item rows that pair ids from
        // different selections; the exact matching at the end filters those out.
        QFilter inspItemFilter = new QFilter("id", "in", billIdSet).and("matintoentity.id",
                        "in", matRowIdSet)
                .and("matintoentity.inspsubentity.id", "in", inspRowIdSet);
        String inspItemOrderBys = "id ASC, "
                + "matintoentity.id ASC, "
                + "matintoentity.inspsubentity.id ASC";
        DataSet inspItemDataSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), this.getView().getEntityId(),
                        inspItemSelectField, inspItemFilter.toArray(), inspItemOrderBys);
        LinkedList<InspItemInfo> inspItemInfos = new LinkedList<>();
        while (inspItemDataSet.hasNext()) {
            this.addNewInspItem(inspItemInfos, inspItemDataSet.next(), uquuidSet);
        }
        // Closing the data set releases the query result; the collected uquuid values then drive
        // the measurement query.
        inspItemDataSet.close();

        this.completeMeasureValues(billIdSet, matRowIdSet, uquuidSet, inspItemInfos);

        LinkedList<InspItemInfo> orderByInspItemInfos = new LinkedList<>();
        for (ListSelectedRow listSelectedRow : selectedRows) {
            Object billId = listSelectedRow.getPrimaryKeyValue();
            Object matRowId = listSelectedRow.getEntryPrimaryKeyValue();
            Object inspSubRowId = listSelectedRow.getSubEntryPrimaryKeyValue();
            // The result follows the user's selection order instead of query order; selections
            // with no matching item are dropped. Example: selected items C then A produce [C, A]
            // even though the query returned A first.
            Optional<InspItemInfo> optional = inspItemInfos.stream().filter(x ->
                    x.getBillId().equals(billId) && x.getMatRowId().equals(matRowId) && x.getInspRowid()
                            .equals(inspSubRowId)).findFirst();
            optional.ifPresent(x -> orderByInspItemInfos.add(x));
        }
        return orderByInspItemInfos;
    }

    /**
     * 完善联检通知单测量值信息
     *
     * @param billIdSet      联检通知单id集合
     * @param matRowIdSet    联检通知单物料分录id集合
     * @param uquuidSet      联检通知单检验分录uuid集合
     * @param inspItemInfos 联检通知单检验项目信息
     */
    private void completeMeasureValues(Set<Object> billIdSet, Set<Object> matRowIdSet, Set<String> uquuidSet,
            LinkedList<InspItemInfo> inspItemInfos) {
        // Measurements are read sorted by sample sequence so each item's measurement list ends up
        // in sample order.
        String measureSelectField = "id, "
                + "matintoentity.id, "
                + "matintoentity.submeasuredvalentity.projuuid, "
                + "matintoentity.submeasuredvalentity.samp_seq, "
                + "matintoentity.submeasuredvalentity.measuredval_deter, "
                + "matintoentity.submeasuredvalentity.measuredval_rat, "
                + "matintoentity.submeasuredvalentity.measure_comment";
        QFilter measureFilter = new QFilter("id", "in", billIdSet).and(
                        "matintoentity.id", "in", matRowIdSet)
                .and("matintoentity.submeasuredvalentity.projuuid", "in", uquuidSet);
        String measureOrderBys = "id ASC, "
                + "matintoentity.id ASC, "
                + "matintoentity.submeasuredvalentity.projuuid ASC, "
                + "matintoentity.submeasuredvalentity.samp_seq ASC";
        DataSet measureDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                this.getView().getEntityId(), measureSelectField, measureFilter.toArray(), measureOrderBys);
        while (measureDataSet.hasNext()) {
            Row row = measureDataSet.next();
            String measureRatStr = row.getString("matintoentity.submeasuredvalentity.measuredval_rat");
            BigDecimal measureRat = null;
            // The numeric measurement stays null when its text is not a number; the judgement text
            // and comment are kept as read.
            if (BigDecimalUtil.stringIsDouble(measureRatStr)) {
                measureRat = new BigDecimal(measureRatStr);
            }
            InspItemInfo.MeasureValue measureValue =
                    new InspItemInfo.MeasureValue(row.getString(
                            "matintoentity.submeasuredvalentity.measuredval_deter"), measureRat,
                            row.getString("matintoentity.submeasuredvalentity.measure_comment"));
            // Each measurement is attached to the item with the same bill id, material row id and
            // uquuid; one with no such item is discarded.
            Optional<InspItemInfo> optional = inspItemInfos.stream().filter(x ->
                    x.getBillId().equals(row.getLong("id"))
                            && x.getMatRowId().equals(row.getLong("matintoentity.id"))
                            && x.getUquuid()
                            .equals(row.getString("matintoentity.submeasuredvalentity.projuuid"))).findFirst();
            optional.ifPresent(x -> x.getMeasureValues().add(measureValue));
        }
        measureDataSet.close();
    }

    /**
     * 新增联检通知单检验项目信息
     *
     * @param inspItemInfos 联检通知单检验项目信息
     * @param row           联检通知单检验分录数据行
     * @param uquuidSet     联检通知单检验分录uuid集合
     */
    private void addNewInspItem(LinkedList<InspItemInfo> inspItemInfos, Row row, Set<String> uquuidSet) {
        // Each item starts with an empty measurement list that completeMeasureValues fills, and
        // its uquuid is collected to filter the measurement query.
        String uquuid = row.getString("matintoentity.inspsubentity.uquuid");
        InspItemInfo inspItemInfo =
                new InspItemInfo(row.getLong("matintoentity.inspsubentity.inspectionitem"),
                        row.getString("matintoentity.inspsubentity.inspectioncontent"),
                        row.getString("matintoentity.inspsubentity.keyquality"),
                        row.getString("matintoentity.inspsubentity.normtype"), row.getLong("id"),
                        row.getLong("matintoentity.id"), row.getLong("matintoentity.inspsubentity.id"), uquuid);
        LinkedList<InspItemInfo.MeasureValue> measureVals = new LinkedList<>();
        inspItemInfo.setMeasureValues(measureVals);
        inspItemInfos.add(inspItemInfo);
        uquuidSet.add(uquuid);
    }

    /**
     * 更新测量值
     */
    private void updateMeasureValues() {
        // 弹出更新测量值清单页面
        JoinInspUpdateMeasureArgs args = new JoinInspUpdateMeasureArgs(this);
        PluginProxy<IJoinInspAfterUpdateMeasureVal> pluginProxy = this.getPluginProxy();
        pluginProxy.callAfter(plugin -> {
            plugin.beforeBuildListShowParameter(args);
            return null;
        });
        if (args.isCancel()) {
            return;
        }
        String entityId = this.getView().getEntityId();
        // A layout mapped to this entity in getListLayOutReflex is opened instead of the entity's
        // own list; an unmapped entity opens its own list.
        String entityLayoutId = args.getListLayOutReflex().get(entityId);
        String formId = null == entityLayoutId ? entityId : entityLayoutId;
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(formId, true, 0, false);
        args.setListShowParameter(listShowParameter);
        pluginProxy.callAfter(plugin -> {
            plugin.afterBuildListShowParameter(args);
            return null;
        });
        if (!args.isCancel()) {
            this.getView().showForm(args.getListShowParameter());
        }
    }

    /**
     * 清理测量值
     */
    private void clearMeasureValues() {
        // One empty item entry is created per selected inspection row, so plugins see the
        // selection count; the clear operation is flagged on the args.
        IFormView view = this.getView();
        EntryGrid inspSubGrid = view.getControl("inspsubentity");
        int[] selectRows = inspSubGrid.getSelectRows();
        int length = selectRows.length;
        LinkedList<InspItemInfo> inspItemInfos = new LinkedList<>();
        for (int i = 0; i < length; i++) {
            inspItemInfos.add(new InspItemInfo());
        }
        JoinInspUpdateMeasureArgs args = new JoinInspUpdateMeasureArgs(inspItemInfos, this);
        args.setOperate("clear");
        PluginProxy<IJoinInspAfterUpdateMeasureVal> pluginProxy = this.getPluginProxy();
        pluginProxy.callAfter(plugin -> {
            plugin.afterUpdateView(args);
            return null;
        });
    }

    /**
     * 获取插件代理
     *
     * @return 插件代理
     */
    private PluginProxy<IJoinInspAfterUpdateMeasureVal> getPluginProxy() {
        // A new proxy is built on each call, with JoinInspUpdateMeasureValImpl as the default
        // implementation for the extension point key given here.
        return PluginProxy.create(new JoinInspUpdateMeasureValImpl(), IJoinInspAfterUpdateMeasureVal.class,
                "QMC_QCBD_JOININSP_UPDATE_MEASUREVAL", null);
    }

    /**
     * 清理测量值确认
     */
    private void clearMeasureValuesConfirm() {
        IFormView view = this.getView();
        EntryGrid entryGrid = view.getControl("inspsubentity");
        // With no inspection rows selected, a tip is shown and no confirmation opens.
        int count = entryGrid.getSelectRows().length;
        if (0 == count) {
            view.showTipNotification(String.format(
                    ResManager.loadKDString("请选择检验项目分录。", "JoinInspectBillPlugin_0", SYSTEM_TYPE)));
            return;
        }

        ConfirmCallBackListener listener =
                new ConfirmCallBackListener("clearmeasurevalues", this);
        // The selected-row count fills the %s in the warning; the callback id routes the answer to
        // clearMeasureValuesCallback.
        view.showConfirm(String.format(
                ResManager.loadKDString("选中的%s条分录清空实测值后将不能恢复，确定要清空实测值吗？", "JoinInspectBillPlugin_1",
                        SYSTEM_TYPE, new Object[0]), count), MessageBoxOptions.OKCancel, listener);
    }

    /**
     * 清理测量值确认回调
     *
     * @param e 回调事件
     */
    private void clearMeasureValuesCallback(MessageBoxClosedEvent e) {
        // Only a Yes result clears measured values; any other answer leaves them unchanged.
        switch (e.getResult()) {
            case Yes:
                this.clearMeasureValues();
                break;
            default:
                break;
        }
    }

    /**
     * Builds matching arguments like matchInspectPro but limits the rows to the first selected
     * index; with no selection the row set is left unset.
     */
    private InspectDealArgs buildInspectDealArgs(int[] selectRows) {
        InspectDealArgs args = new InspectDealArgs();
        args.setBillData(getModel().getDataEntity(true));
        args.setView(this.getView());
        args.setFactory(new InspectProVoluationJoinInspect());

        // 设置特检版估值KeyModel
        InspproVoluationKeyModel voluationKeyModel = args.getVoluationKeyModel();
        voluationKeyModel.setEntryKey("matintoentity");
        voluationKeyModel.setInspectStdKey("inspectionstd");
        if (selectRows.length != 0) {
            HashSet<Integer> rowIndexSet = new HashSet<>();
            rowIndexSet.add(selectRows[0]);
            args.setRowIndexSet(rowIndexSet);
        }
        return args;
    }
}
