/*
 * Drives the inspection bill form: it registers listeners on lookup fields, entry grids, a toolbar
 * and a tab, then routes clicks, operations, field edits and dialog results to handlers that keep
 * quantities, sampling results and inspection items of the material rows ("matintoentity")
 * consistent. Header fields of the sampling tab (rinsqtyvalue, showtypeview, sampschemeview,
 * unitview) mirror the selected material row; setTagValue copies row values into them, and edits
 * made there are copied back to the current row. Property changes on configured dimension fields
 * re-match inspection programs through InspectProMatchHelper. Page-cache keys carry state between
 * requests: the last clicked row per grid, the inspection-item row index recorded before a lookup,
 * and the previous business type. The inspection-item row index must be stored by beforeF7Select
 * before afterF7Select reads it back.
 */
package kd.qmc.qcbd.formplugin.inspection;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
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
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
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
import kd.qmc.qcbd.business.commonmodel.inspectpro.voluation.impl.InspectProVoluationInspect;
import kd.qmc.qcbd.business.helper.inspectexecute.InspectBillHelper;
import kd.qmc.qcbd.business.helper.inspectexecute.InspectBillSampleHelper;
import kd.qmc.qcbd.business.helper.inspectexecute.InspectCkvalHelper;
import kd.qmc.qcbd.business.helper.inspectexecute.InspectCommonHelper;
import kd.qmc.qcbd.business.helper.inspectexecute.JoinInspectHelper;
import kd.qmc.qcbd.common.enums.ErrorTypeEnum;
import kd.qmc.qcbd.common.enums.ShowTypeEnum;
import kd.qmc.qcbd.common.errorcode.QmcBaseErrorCode;
import kd.qmc.qcbd.common.errorcode.QmcErrorCode;
import kd.qmc.qcbd.common.errorcode.QmcErrorCodeUtils;
import kd.qmc.qcbd.common.model.inspbill.project.CkSampleCaleModel;
import kd.qmc.qcbd.common.model.inspbill.project.CkSampleCaleResModel;
import kd.qmc.qcbd.common.model.joininspect.JoinInspectEntityModel;
import kd.qmc.qcbd.common.util.BaseUnitQtyConVertUtil;
import kd.qmc.qcbd.common.util.BigDecimalUtil;
import kd.qmc.qcbd.common.util.BizChangeWinUtil;
import kd.qmc.qcbd.common.util.ControlUtil;
import kd.qmc.qcbd.common.util.DataModelUtil;
import kd.qmc.qcbd.common.util.DeptSetUtil;
import kd.qmc.qcbd.common.util.DynamicObjDataUtil;
import kd.qmc.qcbd.common.util.DynamicObjPropUtil;
import kd.qmc.qcbd.common.util.MainEntityTypeUtil;
import kd.qmc.qcbd.common.util.PageCacheQmcUtil;
import kd.qmc.qcbd.common.util.ParameterUtil;
import kd.qmc.qcbd.common.util.StringQMCUtil;
import kd.qmc.qcbd.common.util.UserUtil;
import kd.qmc.qcbd.formplugin.common.InSpecBillCommon;

/**
 * 检验单插件
 *
 */
public class InspectBillPlugin extends InSpecBillCommon implements CellClickListener, BeforeF7SelectListener, AfterF7SelectListener, RowClickEventListener, EntryGridBindDataListener {
    /**
     * Written to only by refreshCkVal, which logs the raw data returned by the check-value dialog.
     */
    private static final Log logger = LogFactory.getLog(InspectBillPlugin.class);
    /**
     * Prefix of the page-cache key that remembers the last clicked row of an entry grid;
     * StringQMCUtil.getCaheKey joins it with the entry key, entryRowClick reads and writes it, and
     * clearCacheOldRow blanks it.
     */
    private static final String CACHE_OLDROW ="cache_oldrow";
    /**
     * Entry fields whose edits are recorded as ignored for the change prompt; dealBizChange
     * refills it from InspectBillHelper.getIngoreEntryFields whenever it is null or empty, so the
     * first property change of a request loads it.
     */
    private Map<String,Integer> mIngoreEntryFields =new HashMap<>(20);
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid matEntryGrid=(EntryGrid) this.getView().getControl("matintoentity");
        if(matEntryGrid!=null) {
            matEntryGrid.addDataBindListener(this);
        }
    }

    /**
     * 注册
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Each control is looked up and null-checked before a listener is attached, so a layout
        // lacking a control simply gets no handler for it. The inspection-item field gets both a
        // before and an after lookup listener because the two handlers cooperate through the
        // "inspRowIndex" cache entry.
        super.registerListener(e);
        // 检验项目事件
        BasedataEdit checkitems =(BasedataEdit)this.getView().getControl("inspectionitem");
        if (checkitems != null) {
            checkitems.addBeforeF7SelectListener(this);
            checkitems.addAfterF7SelectListener(this);
        }
        // 物料配置事件
        BasedataEdit materialcfg = (BasedataEdit) this.getView().getControl("materialcfg");
        if (materialcfg != null) {
            materialcfg.addAfterF7SelectListener(this);
        }
        // 单位事件
        BasedataEdit unit =(BasedataEdit)this.getView().getControl("unitfield");
        if (unit != null) {
            unit.addBeforeF7SelectListener(this);
        }
        // 子检验员事件
        BasedataEdit subuser =(BasedataEdit)this.getView().getControl("subinspector");
        if (subuser != null) {
            subuser.addBeforeF7SelectListener(this);
        }
        // 货位事件
        BasedataEdit location =(BasedataEdit)this.getView().getControl("location");
        if (location != null) {
            location.addBeforeF7SelectListener(this);
        }
        // 物料明细行
        EntryGrid entryGrid = this.getView().getControl("matintoentity");
        if (entryGrid != null) {
            entryGrid.addRowClickListener(this);
        }
        // 合并项目页签toolbar
        this.addItemClickListeners("advcontoolbarap");
        // 合并页签tabap
        Tab tab=this.getView().getControl("tabap");
        if (tab != null) {
            // Tab item clicks and the clicks of the "advcontoolbarap" toolbar registered just
            // above arrive in beforeItemClick.
            tab.addItemClickListener(this);
        }
        // 检验标准  特征维值 事件
        BasedataEdit matchflag = (BasedataEdit) this.getView().getControl("matchflag");
        if (matchflag != null) {
            matchflag.addBeforeF7SelectListener(this);
        }
        // 检验部门（组织间）
        BasedataEdit insdepartment = (BasedataEdit) this.getView().getControl("insdepartment");
        if (insdepartment != null) {
            insdepartment.addBeforeF7SelectListener(this);
        }
        // 抽样方案 F7
        BasedataEdit projsamp=(BasedataEdit)this.getView().getControl("projsamp");
        if (projsamp != null) {
            projsamp.addBeforeF7SelectListener(this);
        }
        // Cell clicks in the inspection-item and sample-result sub-entries are routed to
        // cellClick, which opens the check-value editor for the two check-value string columns.
        InspectCkvalHelper.addCellClick("inspsubentity", this.getView(), this);
        InspectCkvalHelper.addCellClick("subsampleresentity", this.getView(), this);
    }

    /**
     * Refreshes the sampling-tab header fields when a different material row is clicked and then
     * records the clicked row. Example: the cache holds "0" and row 2 is clicked, so
     * setTagValue(2) runs and "2" is stored; a second click on row 2 finds "2" cached and skips
     * the refresh.
     */
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid source = (EntryGrid) evt.getSource();
        if (source == null) {
            return;
        }
        String entryKey = source.getEntryKey();
        int row = evt.getRow();
        if (row < 0) {
            return;
        }
        // The row number is compared and cached as text because the page cache stores strings.
        String rowStr= String.valueOf(row);
        IPageCache pc = this.getPageCache();
        String cacheRowKey = StringQMCUtil.getCaheKey(CACHE_OLDROW,entryKey);
        String oldRow = this.getPageCache().get(cacheRowKey);
        switch (entryKey) {
            case "matintoentity":
                // With nothing selected in the grid, row 0 is selected and its values loaded
                // first; the check below may then load the clicked row on top of it.
                if (0 == source.getSelectRows().length) {
                    // 选中第一行
                    this.selectFirstMatRow(0);
                }
                // A blank cache value means the first click after binding or after a row deletion
                // cleared it, so the header fields are always refreshed in that case.
                if (StringUtils.isBlank(oldRow) || !(StringUtils.equalsIgnoreCase(oldRow, rowStr) || row < 0)) { // 判断是否相同行
                    this.setTagValue(row);
                }
                break;
            default:
                break;
        }
        // The cache is written for every entry grid, not just the material grid; the entry key
        // inside the cache key keeps the grids apart.
        pc.put(cacheRowKey, rowStr);
    }

    // 单击
    public void cellClick(CellClickEvent evt) {
        // Both check-value columns open the same editor; its result comes back to closedCallBack
        // under the action id "backTabData", where refreshCkVal applies it.
        EntryGrid source = (EntryGrid)evt.getSource();
        if(source==null) {
            return;
        }
        String fieldKey = evt.getFieldKey();
        switch (fieldKey) {
            case "sampckvalstr":
            case "projckvalstr":
                InspectCkvalHelper.showBillFieldForm(fieldKey,this.getModel(),this.getView(),this,"backTabData", Boolean.TRUE);
                break;
            default:
                break;
        }
    }

    // 双击
    public void cellDoubleClick(CellClickEvent evt) {
    }

    /**
     * 工具栏按钮点击前事件
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Before the audit button is processed, rows that hold no data are removed from the model
        // with forceClearNoDataRow; other toolbar items pass through untouched.
        IDataModel model = this.getModel();
        switch (evt.getItemKey()) {
            // 审核
            case "bar_audit":
                // 清除空行
                model.forceClearNoDataRow();
                break;
            default:
                break;
        }
    }

    /**
     * 界面初始化
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        // The display-type field of the sampling tab is made mandatory before the form binds its
        // data.
        super.beforeBindData(e);
        // 设置显示类型必录
        ControlUtil.setControlMustInput(this.getView(), "showtypeview", null, true);
    }

    /**
     * 数据绑定后事件
     * @param e 事件
     */
    @Override
    public void afterBindData(EventObject e) {
        // The steps run in a fixed order: business-type routing, transaction-type handling (which
        // can re-match programs on freshly drawn rows), sample-quantity recalculation for drawn
        // rows, selection of row 0, and only then the reset of the changed flag, so values written
        // by the earlier steps do not count as user edits.
        super.afterBindData(e);
        IDataModel model = this.getModel();
        // 质检业务类型控制
        BizTypeHelper.qrouteDeal(this.getView());
        // 事务类型控制
        this.transacTypeDeal();
        // 拉单后，重新计算检测项目抽样数量
        this.computeSampQtyAfterDraw();
        // 默认选择物料分录行的第一行
        this.selectFirstMatRow(0);
        // 判断是否从库中取数
        boolean isFromDb = this.isFromDB(this.getModel(), "matintoentity");
        // Only bills loaded from the database that are not shown as a conversion result get their
        // data-changed flag cleared; new or converted bills keep it.
        if (isFromDb) {
            if (!this.isBotpConvertresultView()) {
                // 判断不是转换生成,将数据改变标识置为false
                model.setDataChanged(false);
            }
        }
        // 清除页面缓存
        this.getPageCache().remove("cache_oldrow_matintoentity_");
        // 刷新合格值/不合格值
        if(!model.getEntryEntity("matintoentity").isEmpty()) {
            InspectCkvalHelper.refreshCkValStr(model, this.getView());
        }
        // Runs last so the enable state it sets on the inspection-standard column is applied after
        // all values have been bound.
        this.setJoinInspectStdEnable(model);
    }

    /**
     * 按钮事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Dispatches by operation key before the operation runs; only the draw branch can cancel
        // the operation, the other branches do their work and let it continue.
        super.beforeDoOperation(args);
        FormOperate formOperate =(FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            // 拉单
            case "draw":
                // Draw is cancelled with a message when the org or business type is empty;
                // otherwise blank material rows are removed before drawing.
                this.drawBeforeDoOpr(args);
                break;
            // 联合检验单查询
            case "queryjoininspect":
                this.queryJoinInspect();
                break;
            // 选择联合检验
            case "selectjoininspect":
                this.selectJoinInspect();
                break;
            // 上一物料
            case "previousentry":
                // Previous and next material navigation is checked by ControlUtil before the move;
                // afterDoOperation then simulates a click on the new current row.
                ControlUtil.preEntryBeforeDoOpr(args,this.getModel(), this.getView(),"matintoentity");
                break;
            // 下一物料
            case "nextentry":
                ControlUtil.nextEntryBeforeDoOpr(args,this.getModel(), this.getView(),"matintoentity");
                break;
            // 生成样本
            case "createsamp":
                // Generates sample rows for the current material row.
                InspectCkvalHelper.addEntryRow(this.getModel(),this.getView());
                break;
            case "deleteentry-inspitem":
                // Deleting an inspection item first clears the measured values that belong to the
                // current inspection-item row.
                InspectCkvalHelper.deleteSubMeasures(this.getModel().getEntryCurrentRowIndex("inspsubentity"),this.getModel(),this.getView());
                break;
            // 选择检验方案
            case "selectinspectpro":
                // Only the first selected material row is put into the match arguments; the dialog
                // result is handled in closedCallBack under "inspectpro", which rebuilds the
                // arguments from the selection at that time.
                EntryGrid entryGrid = getControl("matintoentity");
                int[] selectRows = entryGrid.getSelectRows();
                InspectDealArgs inspectDealArgs = buildInspectDealArgs(selectRows);
                // 去匹配
                InspectProMatchHelper.selectInspectPro(this.getView(), this.getModel(), this, selectRows, inspectDealArgs);
                break;
            default:
                break;
        }
    }

    /**
     * 操作后事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String oprKey = args.getOperateKey();
        // After "newentry" the new row receives the sample quantity and the tab is refreshed;
        // after "deleteentry" the last-row cache is blanked and a click on the current row is
        // simulated, or the tab fields are cleared when no rows remain.
        switch (oprKey) {
            // 新增物料
            case "newentry":
                this.newEntryAfterOpr();
                break;
            // 删除物料
            case "deleteentry":
                // 清楚行点击缓存
                this.clearCacheOldRow();
                // 手动触发当前行点击，刷新抽样方案页签
                this.clickTabSample();
                break;
            // 上
            case "previousentry":
                // 下
            case "nextentry":
                // 联动前端调用指定的分录行点击方法
                InspectCkvalHelper.clickMaterialRow(this.getModel(), this.getView());
                break;
            // 新增实验项
            case "newentry-inspitem":
                // A new inspection-item row is set up by InspectBillHelper after the platform has
                // added it.
                InspectBillHelper.addNewItemEntry(this.getView());
                break;
            default:
                break;
        }
    }

    /**
     * 框关闭回调事件
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The joint-inspection selection is handled by its own check; the switch below then looks
        // at the same action id for the check-value editor and the inspection-program dialog.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals("selectJoinActionId", actionId)) {
            this.selectJoinInspectCloseBack(closedCallBackEvent);
        }
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // The bill status is read once here and used only by refreshCkVal, which applies returned
        // data only in status "A".
        String status = DynamicObjDataUtil.getDataModelStringData(model, "billstatus");
        switch (actionId) {
            // 回调数据分页事件
            case "backTabData":
                // 刷新抽样标准、检测项目数据
                this.refreshCkVal(closedCallBackEvent, model, view, status);
                break;
            case "inspectpro":
                EntryGrid entryGrid = getControl("matintoentity");
                int[] selectRows = entryGrid.getSelectRows();
                // The match arguments are rebuilt from the current grid selection, using the first
                // selected row, before the chosen program is applied.
                InspectDealArgs args = buildInspectDealArgs(selectRows);
                // 具体修改逻辑
                InspectProMatchHelper.updateInspectPro(closedCallBackEvent, selectRows, args);
                break;
            default:
                break;
        }
    }

    /**
     * 变更前事件
     * @param e
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        // Runs before an edited value is posted to the model; any branch can reject the edit with
        // setCancel, leaving the old value in place. Non-field sources are ignored.
        super.beforeFieldPostBack(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // 变更字段
        Object source = e.getSource();
        // 看是不是字段
        if (source instanceof FieldEdit) {
            // Row index is the row of the edited entry field; header fields pass their own index
            // unchanged to the helpers.
            FieldEdit fieldEdit = (FieldEdit) source;
            // 字段key
            String fieldKey = fieldEdit.getFieldKey();
            // 行号
            int rowIndex = e.getRowIndex();
            switch (fieldKey) {
                // 物料数量变更前事件
                case "materialqty":
                    // 判断当前是否可以变更的数据
                    boolean permit = ControlUtil.dataChangePermit(model, view, fieldEdit, rowIndex);
                    // A material-quantity edit is rejected when ControlUtil.dataChangePermit
                    // denies it for this row.
                    e.setCancel(!permit);
                    break;
                // 合格数量、不合格数量变更
                case "qualiqty":
                case "unqualiqty":
                    // Good and bad quantity edits go through the status-dependent check in
                    // qualifyAndUnqualifyCheck.
                    this.qualifyAndUnqualifyCheck(e, fieldEdit, rowIndex);
                    break;
                // 修改合格上限值时触发该事件
                case "topvalue":
                    // The helper gets the row's lower limit, the upper limit still held in the
                    // model (the value before the edit), and the row's match flag, so it can
                    // compare the new upper limit against them.
                    BigDecimal downValue = DynamicObjDataUtil.getDataModelBigDecimalData(this.getModel(),"downvalue",rowIndex); //当前行合格下限值
                    BigDecimal oldValue=DynamicObjDataUtil.getDataModelBigDecimalData(this.getModel(),"topvalue",rowIndex);// 当前行合格上限值
                    // 获取当前行匹配标识
                    DynamicObject matchflagTop = DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(),"matchflag", rowIndex);
                    InspectStdHelper.topValueChange(model, view, e, matchflagTop, downValue, oldValue);
                    break;
                // 修改合格下限值时触发该事件
                case "downvalue":
                    // Mirror of the upper-limit case: the current upper limit, the lower limit
                    // before the edit and the match flag go to InspectStdHelper.downValueChange.
                    BigDecimal topValue =DynamicObjDataUtil.getDataModelBigDecimalData(this.getModel(),"topvalue",rowIndex); //当前行合格上限值
                    oldValue=DynamicObjDataUtil.getDataModelBigDecimalData(this.getModel(),"downvalue",rowIndex);// 当前行合格下限值
                    // 获取当前行的匹配标识
                    DynamicObject matchflagDown = DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(),"matchflag", rowIndex);
                    InspectStdHelper.downValueChange(model, view, e, matchflagDown, topValue, oldValue);
                    break;
                // 修改合格值时触发该事件
                case "specvalue":
                    // The typed standard value is checked by InspectStdHelper before it is
                    // accepted.
                    InspectStdHelper.validSpecValue(model, view, e, "specvalue");
                    break;
                case "rinsqtyvalue":
                    // The final sample quantity edit is checked by
                    // InspectCkvalHelper.modifyRinsQty, which receives the event and can reject
                    // it.
                    InspectCkvalHelper.modifyRinsQty(e, model, view);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 属性变更事件
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Handles each changed row of the event in turn; one InspectProGlobalCache instance is
        // created per event and passed to every program re-match triggered in this loop.
        super.propertyChanged(e);
        String fieldName = e.getProperty().getName();
        ChangeData[] changeSet =e.getChangeSet();
        // Shared by all re-matches of this event; a new event starts with a new instance.
        InspectProGlobalCache inspectProGlobalCache = new InspectProGlobalCache();
        for (ChangeData changeData : changeSet) {
            Object newValue=changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            // 获取变更数据行下标
            int rowIndex = changeData.getRowIndex();
            // 检查配置的特征字段是否发生改变, 如果发生改变, 重新匹配检验方案
            if (InspectProDimenHelper.getBillFieldByType(this.getModel().getDataEntityType().getName(),
                    this.getModel().getDataEntity().getDynamicObject("transactype")).contains(fieldName)
                    && !StringUtils.equals("biztype", fieldName)){
                // When the changed field is one of the dimension fields configured for this bill
                // type and its transaction type, the program is re-matched for this row only;
                // business-type changes are excluded because they go through the confirmation
                // handled in callBiztypeChange.
                this.matchInspectPro(this.buildRowSet(rowIndex),inspectProGlobalCache, new InspectDealArgs());
            }
            // 将从界面改变的数据设置到缓存中
            this.dealBizChange(changeData, fieldName);
            // dealBizChange, called just above, runs for every field before this dispatch, so
            // ignored-field bookkeeping happens even for fields without a case here.
            switch (fieldName) {
                // 物料变动事件
                case "materialid":
                    this.materialChange(changeData,oldValue,newValue, rowIndex);
                    break;
                // 质检业务类型变更事件
                case "biztype":
                    // The old business type is passed on so the helper can restore it or clear the
                    // rows, with the answer arriving in callBiztypeChange.
                    BizTypeHelper.biztypeChange(oldValue,this);
                    break;
                // 物料数量变动事件
                case "materialqty":
                    // A new material quantity first clamps the good and bad quantities, then
                    // recomputes sampling for the row.
                    this.updateMaterialQty(changeData);
                    break;
                // 合格数量、不合格数量变动事件
                case "qualiqty":
                case "unqualiqty":
                    // Good and bad quantities are kept complementary against the material
                    // quantity, and the base-unit quantities are recomputed.
                    this.updateJudQty(changeData,fieldName);
                    break;
                // 抽样方案变更同时触发复抽样规则值变更
                case "sampscheme":
                    // A new sampling scheme updates the tab copy when the row has focus and
                    // re-evaluates sampling for the row.
                    this.updateSampScheme(changeData);
                    break;
                // 检验标准变更
                case "inspectionstd":
                    // Changing the inspection standard is delegated to InspectStdHelper, then the
                    // tab sample quantity is resynchronised.
                    this.inspectionStdPropChange(changeData);
                    break;
                // 计量单位变更事件
                case "unitfield":
                    // A new unit is mirrored to the tab when the row has focus, and the base-unit
                    // quantities are recomputed.
                    this.updateUnitfield(changeData);
                    break;
                // 最终抽样数量
                case "rinsqtyvalue":
                    // An edit of the tab's final sample quantity is copied back to the current
                    // material row.
                    this.updateRinsQtyValue(changeData);
                    break;
                // 显示类型 抽样后的显示类型和抽样前分录行的显示类型
                case "showtypeview":
                    // An edit of the tab's display type is copied back to the current row and
                    // changes which check-value tab is visible.
                    this.updateShowType(changeData);
                    break;
                // 复抽样数量
                case "rinsqty":
                    // A change of the row's sample quantity updates the real value and, when it
                    // differs, the tab copy.
                    this.updateRinsQty(changeData);
                    break;
                // 抽样结果改变事件
                case "sampleres":
                    // Sample results, item good and bad counts and sample good and bad counts each
                    // trigger their own InspectCkvalHelper recalculation for the changed row.
                    InspectCkvalHelper.sampCkResChange(this.getModel(),this.getView());
                    break;
                // 修改检验项目已合格抽样数量、不合格抽样数量未检验抽样数量
                case "projqualifiyqty":
                case "projunqualifiyqty":
                    InspectCkvalHelper.projqulifyChange(this.getModel(),this.getView(),changeData.getRowIndex());
                    break;
                case "sampqualqty":
                case "samunqualqty":
                    InspectCkvalHelper.sampQualQtyChange(this.getModel(),this.getView(),changeData.getRowIndex());
                    break;
                // 检验项目页签修改抽样方案后修改——联动抽取数量
                case "projsamp":
                    // Changing an item's sampling scheme updates that item's sample quantities;
                    // changing the item's sample quantity updates its measurement grid.
                    InspectCkvalHelper.updateProjSamp(changeData, this.getModel(), this.getView(), Boolean.TRUE);
                    break;
                // 检验项目页签修改本次检验抽取数量触发联动修改网点值
                case "projsampqty":
                    InspectCkvalHelper.updateProjSampQty(changeData,this.getModel(), this.getView(),Boolean.TRUE);
                    break;
                // 修改合格值时触发该事件 联动修改上下限值
                case "specvalue":
                    // The standard value drives the upper and lower limits of the row, and the
                    // measured values of that row are cleared because they were taken against the
                    // old standard.
                    InspectStdHelper.dealSpecValue(this.getModel(),this.getView(),newValue,"specvalue" ,rowIndex);
                    // 清空网点值
                    InspectCkvalHelper.deleteSubMeasures(changeData.getRowIndex(),
                            this.getModel(), this.getView());
                    break;
                // 检验项目/检验方式/检验特征/合格上限值或合格下限值变动事件
                case "inspectionitem":
                // Any change to item, norm type, match flag or either limit invalidates the row's
                // measured values, so they are deleted.
                case "normtype":
                case "matchflag":
                case "topvalue":
                case "downvalue":
                    // 清空网点值
                    InspectCkvalHelper.deleteSubMeasures(changeData.getRowIndex(),
                            this.getModel(), this.getView());
                    break;
                case "transactype":
                    // A new transaction type resets the related controls and can re-match programs
                    // on all rows.
                    transacTypeChange(changeData);
                    break;
                case "supplyorg":
                    // A new supplying org resets the supplying department of the same row through
                    // DeptSetUtil.
                    DeptSetUtil.changeBizOrg(this.getModel(), newValue, "supplydep", rowIndex);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * F7选择前事件
     * @param e
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The basic check runs first; a non-empty message is shown and the lookup is cancelled.
        // Otherwise a filter or setting is applied per field, and afterwards cached error messages
        // (keys containing "errormessage") are cleared.
        super.beforeF7Select(e);
        IDataModel model = this.getModel();
        // The org may be empty here; the branches that need it (subinspector, insdepartment) are
        // only reached after validBeforeF7Select has confirmed it is set.
        DynamicObject org = (DynamicObject) model.getValue("org");
        String key = e.getProperty().getName();
        // 基本校验
        String errStr = this.validBeforeF7Select(e);
        if (errStr.length() > 0) {
            this.getView().showTipNotification(errStr);
            e.setCancel(true);
            return;
        }
        // 处理不同字段的加载选择事件
        int rowIndex = e.getRow();
        // The material of the row the lookup belongs to is used to restrict the units offered.
        DynamicObject material = (DynamicObject) model.getValue("materialid", rowIndex);
        // For the inspection-item lookup, the current inspection-item row index is stored under
        // "inspRowIndex"; afterF7Select reads it with Integer.parseInt, so the lookup must always
        // open through this handler first.
        switch (key) {
            // 计量单位限制
            case "unitfield":
                ControlUtil.unitCheck(e, this.getView(), material);
                break;
            // 子检验员更新过滤
            case "subinspector":
                // 按质检组织过滤用户
                QFilter qFilter = UserUtil.getQualityOrgUserByOrgid((Long) org.getPkValue());
                // Sub-inspectors are restricted to users of the quality organization given by the
                // header org's primary key.
                e.addCustomQFilter(qFilter);
                break;
            // 特征维值表过滤
            case "matchflag":
                // Match-flag values are filtered by the norm type of the current inspection-item
                // row.
                InspectStdHelper.setFilterMatchflag(e, model, "inspsubentity", "normtype");
                break;
            // 检验项目
            case "inspectionitem":
                // 记录当前检验项目分录行号
                this.getPageCache().put("inspRowIndex", String.valueOf(this.getModel().getEntryCurrentRowIndex("inspsubentity")));
                break;
            // 检验部门（组织间）
            case "insdepartment":
                // The relation-org lookup for the inspection department is limited to a list
                // holding only the header org.
                List<Long> orgIds = new ArrayList<>(1);
                orgIds.add(DynamicObjDataUtil.getDynamicObjectPK(DynamicObjDataUtil.getDataModelDynamicObjectData(model, "org")));
                CommonViewControlHelper.beforeRelationOrgF7(e, orgIds);
                break;
            default:
                break;
        }
        // 清除缓存中错误信息
        PageCacheQmcUtil.clearPageCacheContainKey(this.getPageCache(),"errormessage");
    }

    /**
     * 选择检验项目的同时为其他的特征赋初值
     * @param e
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
        // 设置BasedataEdit返回值为主键
        ControlUtil.setAfterF7InputPk(e);
        // 检验项目关联填充数据事件
        this.inspItemAfterF7(e);
    }

    /**
     * 复制数据后事件
     * @param e
     */
    @Override
    public void afterCopyData(EventObject e) {
        // 物料配置为空时清空物料、计量单位、基本单位
        IDataModel model = this.getModel();
        // Prepares each copied material row: rows whose material configuration is empty lose
        // material and units, all sample-result and measured-value sub-rows are deleted, and the
        // source system is reset to "qmc".
        int size = model.getEntryEntity("matintoentity").size();
        for(int i=0;i<size;i++){
            // Without a material configuration the material and its units are cleared, so the copy
            // cannot keep a material that has no configuration.
            if(null==model.getValue("materialcfg",i)) {
                model.setValue("materialid", null, i);
                model.setValue("unitfield", null, i);
                model.setValue("baseunit",null,i);
            }
            // Sample results and measured values belong to the original bill's inspection and are
            // removed from every copied row.
            DataModelUtil.deleteSubEntry(this.getModel(),this.getView(),"matintoentity","subsampleresentity",i);
            DataModelUtil.deleteSubEntry(this.getModel(),this.getView(),"matintoentity","submeasuredvalentity",i);
            // 来源系统默认为：质量管理
            model.setValue("scsystem","qmc",i);
        }
    }
    /**
     * 单据分录数据绑定完成事件
     * @param e
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Lot-number drop-down parameters are set on the material grid only while the bill status
        // is "A".
        IDataModel md = this.getModel();
        //获取单据状态
        String billStatusStr = DynamicObjDataUtil.getDataModelStringData(md,"billstatus");
        if (StringUtils.equalsIgnoreCase(billStatusStr,"A")) {
            // 设置分录的批号下拉界面参数
            LotNumberHelper.lotnumberEntryGridBind(this.getModel(),this.getView(),e,"matintoentity","materialid");
        }
    }

    /**
     * 界面关闭事件
     */
    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        // Decides what the close dialog checks for unsaved changes: fields with no binding are
        // skipped, status "B" or "C" turns the change check off entirely, and any other status
        // registers the header and material-entry fields to ignore.
        super.beforeClosed(evt);
        IFormView fv =this.getView();
        if(null==fv) {
            return;
        }
        IDataModel dm =fv.getModel();
        if(null==dm) {
            return;
        }
        // 状态：已提交、已审核  单据不检测变更
        String billStatus = DynamicObjDataUtil.getDataModelStringData(dm,"billstatus");
        // Set for every status, before the branch.
        evt.setSkipNoField(true);
        if(StringQMCUtil.inside(billStatus, "B","C")){
            evt.setCheckDataChange(false);
        }else{
            // 单据头分录忽略字段处理
            Map<String,Integer> ingoreFields = InspectBillHelper.getIngoreFields();
            BizChangeWinUtil.setIngoreHeadFields(dm,ingoreFields);
            // 单据行忽略的字段处理
            Map<String,Integer> ingoreEntryFields = InspectBillHelper.getIngoreEntryFields();
            BizChangeWinUtil.setIngoreEntryFields(dm,"matintoentity",ingoreEntryFields);
        }
    }

    /**
     * 物料行变动事件
     * @param changeData 变动数据
     * @param rowIndex
     */
    private void materialChange(ChangeData changeData,Object oldValue,Object newValue, int rowIndex) {
        // Replacing a material clears the unit, quantity, base unit and sample quantity of the
        // row; the new material's base unit then becomes both the unit and the base unit, and base
        // quantities are recomputed.
        IDataModel model = this.getModel();
        // Only a real replacement clears the row; the first material chosen for an empty row keeps
        // whatever the row already had.
        if (oldValue != null) {
            // 清空单位、物料数量、基本单位、复抽样数量
            model.setValue("unitfield",null,rowIndex);
            model.setValue("materialqty", null, rowIndex);
            model.setValue("baseunit",null,rowIndex);
            model.setValue("rinsqty",null, rowIndex);
        }
        // A cleared material (new value null) skips the defaults and lot-number linkage but still
        // recomputes base quantities, which then become zero.
        if (newValue instanceof DynamicObject) {
            DynamicObject material =(DynamicObject)newValue;
            // 获取物料基本单位
            DynamicObject unit =material.getDynamicObject("baseunit");
            // A material without a base unit leaves the unit fields empty.
            if (unit != null) {
                Long unitId = (Long)unit.getPkValue();
                // 默认单位为物料基本单位
                model.setValue("unitfield", unitId, rowIndex);
                // 默认基本单位为物料基本单位
                model.setValue("baseunit",unitId,rowIndex);
            }
            // 联动批号
            LotNumberHelper.lotnumberEnable(this.getModel(),this.getView(),material, rowIndex,Boolean.TRUE);
        }
        // 计算抽样后基本单位合格数量、不良品数量
        this.caleBaseQty(changeData);
    }


    /**
     * 物料数量变更事件处理
     * @param changeData
     */
    private void updateMaterialQty(ChangeData changeData) {
        // 物料行合格数量、不合格数量、物料数量的校验
        this.updateJudMatchQty(changeData);
        /* 联动改变抽样数量 联动改变合格、不合格数量 */
        this.matQtyChangeSamQty(changeData.getRowIndex());
    }

    /**
     * 物料行物料数量联动抽样后产生的：数量/合格数量/不合格数量
     */
    private void matQtyChangeSamQty(int rowIndex) {
        // Re-evaluates sampling for the row after its quantity changed, then updates the sample,
        // untested and good quantities using the sample quantity from the evaluation taken before
        // sampschemeChange ran.
        IDataModel model = this.getModel();
        IFormView view =this.getView();
        // 获取当前行抽样方案评估信息
        CkSampleCaleResModel sampResModel = InspectCkvalHelper.getSampInfoByMatRow(model, rowIndex);
        // 更新复抽样方案
        this.sampschemeChange(rowIndex,false);
        // 更新抽样、未检验、合格数量
        InspectCommonHelper.updateSampAndProjSampQtyCommon(rowIndex,model,view, sampResModel.getRinsQty(),Boolean.TRUE);
    }

    /**
     *抽样方案变化更新接口, 根据抽样方案确定可接受数量和实际抽样数量
     * @param rowIndex 物料行行号
     * @param isClick 是否点击
     */
    private void sampschemeChange(int rowIndex,boolean isClick) {
        // Evaluates the row's sampling scheme and writes the result; isClick is true only from
        // setTagValue, where the row fields are left alone and only the focus-row summary and tab
        // fields are rebuilt.
        IDataModel dm=this.getModel();
        CkSampleCaleResModel sampleResModel = InspectCkvalHelper.getSampInfoByMatRow(this.getModel(),rowIndex);
        // 抽样方案评估详情 评估结果
        this.setInspSampleVal(dm,sampleResModel,rowIndex, isClick);
    }

    /**
     * 新增行后业务处理
     */
    private void newEntryAfterOpr(){
        IDataModel dm =this.getModel();
        // Refreshes the sampling tab only when a current material row exists.
        boolean upRinsqtyFlag=this.updateRinsqtyVal(dm);
        if(upRinsqtyFlag) {
            // 手动触发当前行点击，刷新抽样方案页签
            this.clickTabSample();
        }
    }

    /**
     * 设置检验样本要抽样的最终数量
     */
    private boolean updateRinsqtyVal(IDataModel dm) {
        // Copies the value returned by getValue("rinsqty") into the current row's final sample
        // quantity; with no current row it writes nothing and returns false so the caller skips
        // the tab refresh.
        int rowIndex=dm.getEntryCurrentRowIndex("matintoentity");
        // 无当前行
        if (rowIndex == -1) {
            return false;
        }
        // 将复抽样数量同步到当前行
        dm.setValue("rinsqtyvalue", dm.getValue("rinsqty"), rowIndex);
        // True tells the caller a current row existed and a tab refresh is needed.
        return true;
    }

    /**
     * 点击当前物料行
     */
    private void clickTabSample() {
        // Simulates a click on the current material row so the row-click handlers reload the
        // sampling tab; with no current row it does nothing unless the grid is empty, in which
        // case the tab fields are cleared.
        EntryGrid entryGrid = this.getView().getControl("matintoentity");
        int curIndex = this.getModel().getEntryCurrentRowIndex("matintoentity");
        int entryRowCount = this.getModel().getEntryRowCount("matintoentity");
        if (curIndex > -1) {
            // The row click and the click on the material-configuration cell are both sent, so
            // both row and cell handlers see the new current row.
            entryGrid.entryRowClick(curIndex);
            entryGrid.clickCell("materialcfg", curIndex);
        } else if (entryRowCount == 0) {
            // 由删行触发
            this.clearSampleSchemHead();
            this.getView().updateView("samplingtypeview");
        }
    }

    /**
     * 清空抽样方案页签信息
     */
    private void clearSampleSchemHead() {
        // Empties the sampling-tab header fields after the last material row was deleted.
        IDataModel dm = this.getModel();
        Set<String> fieldSet = this.getSampleSchemViewField();
        // Values are written inside a beginInit/endInit bracket, then the model cache is updated
        // and each field's view refreshed explicitly, the same pattern used in setTagValue and
        // updateRinsQty for tab fields.
        dm.beginInit();
        for (String field : fieldSet) {
            dm.setValue(field, null);
        }
        dm.endInit();
        dm.updateCache();
        for (String field : fieldSet) {
            this.getView().updateView(field);
        }
    }

    /**
     * 根据数据模型刷新抽样方案页签视图
     */
    private void updateSampleSchemHeadView() {
        // Redraws the same four tab fields that clearSampleSchemHead empties, after setTagValue
        // has written them in init mode.
        IFormView fv=this.getView();
        Set<String> fieldSet = this.getSampleSchemViewField();
        for(String field: fieldSet){
            fv.updateView(field);
        }
    }

    /**
     * 抽样方案评估页签需要更新的字段：包括：抽样方案、抽样数量、实际抽样数量、显示类型 页签字段
     */
    private Set<String> getSampleSchemViewField() {
        // Single list of sampling-tab header fields shared by the clear and refresh paths, so both
        // always touch the same fields.
        Set<String> fieldSet=new HashSet<>(10);
        fieldSet.add("sampschemeview");
        fieldSet.add("samplingqtyinsview");
        fieldSet.add("rinsqtyvalue");
        fieldSet.add("showtypeview");
        return fieldSet;
    }

    /**
     * An empty string counts as blank in entryRowClick, so the next material row click always
     * refreshes the tab.
     */
    private void clearCacheOldRow(){
        String cacheRowKey = StringQMCUtil.getCaheKey(CACHE_OLDROW,"matintoentity");
        this.getPageCache().put(cacheRowKey,"");
    }

    /**
     * 返回是否是焦点行
     *
     * @param entry
     * @param rowIndex
     * @return
     */
    private boolean isFocusRow(String entry, int rowIndex) {
        // Compares the grid's focus row with the given index; tab-level fields are only written
        // when the changed row is the focused one.
        EntryGrid entryGrid = this.getView().getControl(entry);
        int row = entryGrid.getEntryState().getFocusRow();
        return row == rowIndex;
    }

    /**
     * 获取材料下的子分录数据
     * @param parentRowIndex 材料行号
     * @param subEntry 子分录标识
     * @return
     */
    private DynamicObjectCollection getSubEntry(int parentRowIndex,String subEntry) {
        // Returns the live sub-entry collection of a material row from getDataEntity(true);
        // callers change it directly and must then call updateEntryCache and updateView. An index
        // of -1 or past the last row is not guarded here.
        DynamicObject billObj=this.getModel().getDataEntity(true);
        DynamicObjectCollection parentRowObjs = billObj.getDynamicObjectCollection("matintoentity");
        DynamicObject parentRowObj = parentRowObjs.get(parentRowIndex);
        return parentRowObj.getDynamicObjectCollection(subEntry);
    }

    /**
     * 设置样本抽取信息
     */
    private void setInspSampleVal(IDataModel dm, CkSampleCaleResModel resModel, int rowIndex,boolean isClick) {
        // Writes a sampling evaluation to a material row. When not a click, the scheme's
        // percentage and formula plus the accepted, rejected, sample-size and sample-quantity
        // results are stored on the row; when the row has focus, its summary sub-entry and the tab
        // fields are rebuilt.
        DynamicObject acceptObj=resModel.getAcceptyObj();
        BigDecimal samppercentage = DynamicObjDataUtil.getDynamicObjectBigDecimalData(acceptObj,"samppercentage");
        String formula = DynamicObjDataUtil.getDynamicObjectStringData(acceptObj,"formula");
        String samplingsizecode = DynamicObjDataUtil.getDynamicObjectStringData(acceptObj,"samplingsizecode");
        String inspectionrule = DynamicObjDataUtil.getDynamicObjectStringData(acceptObj,"inspectionrule");
        // 是否焦点行标识
        boolean isfocuse = this.isFocusRow("matintoentity",rowIndex);
        // Clicks only redisplay stored results, so the row fields are written only for real scheme
        // or quantity changes.
        if(!isClick) {
            // 赋值抽样方案对应的抽样百分比，公式，可以接受的数量，抽样数量
            dm.setValue("samppercentage", samppercentage, rowIndex);
            dm.setValue("formula", formula, rowIndex);
            // Accept and reject counts on the row come from the evaluation result, while the
            // summary row below takes the "acstr" and "re" texts from the scheme object.
            dm.setValue("acstr",resModel.getAcceptyQty(), rowIndex);
            dm.setValue("re",resModel.getRejQty() , rowIndex);
            dm.setValue("samplingsize",resModel.getSampleSize(), rowIndex);
            // The computed sample quantity is applied through InspectCommonHelper.setRinsQty
            // rather than written directly.
            BigDecimal rinsQtyCal =resModel.getRinsQty();
            // 设置复抽样数量
            InspectCommonHelper.setRinsQty(rowIndex,dm,rinsQtyCal);
        }
        // Only the focused row owns the visible summary and tab fields, so other rows skip this
        // part.
        if (isfocuse) {
            // 抽样方案页签下
            String acstr= DynamicObjDataUtil.getDynamicObjectStringData(acceptObj,"acstr");
            String re=DynamicObjDataUtil.getDynamicObjectStringData(acceptObj,"re");
            // 计算数据
            BigDecimal rinsqty=DynamicObjDataUtil.getDataModelBigDecimalData(dm,"rinsqty", rowIndex);
            // Sample quantity and sample size are read back from the model, so they reflect the
            // values just written in the non-click branch.
            BigDecimal samplingsize=DynamicObjDataUtil.getDataModelBigDecimalData(dm,"samplingsize", rowIndex);
            DynamicObjectCollection subRowObjs=this.getSubEntry(rowIndex,"subentryentity");
            // The summary sub-entry is rebuilt as exactly one row each time, so repeated
            // evaluations never accumulate rows.
            subRowObjs.clear();
            // A fresh row of the sub-entry's own type holds the display copies of code,
            // percentage, formula, accept, reject, sample size and rule.
            DynamicObject summaryRow=new DynamicObject(subRowObjs.getDynamicObjectType());
            summaryRow.set("samplingsizecodeview", samplingsizecode);
            summaryRow.set("samppercentageview", samppercentage);
            summaryRow.set("formulaview", formula);
            summaryRow.set("acstrview", acstr);
            summaryRow.set("review", re);
            summaryRow.set("samplingsizeview",samplingsize);
            summaryRow.set("inspectionruleview",inspectionrule);
            // 不标记为业务变更
            summaryRow.getDataEntityState().setBizChanged(false);
            subRowObjs.add(summaryRow);
            // The entry cache is updated after the direct collection change, then the sub-entry
            // view is redrawn.
            dm.updateEntryCache(subRowObjs);
            this.getView().updateView("subentryentity");
            // 页签字段
            dm.setValue("samplingqtyinsview", samplingsize);
            // The tab's sample-size and final-quantity fields get the row's values; only the
            // final-quantity view is refreshed explicitly here.
            dm.setValue("rinsqtyvalue", rinsqty);
            this.getView().updateView("rinsqtyvalue");
        }
    }

    /**
     * 设置页签值
     * @param row
     */
    private void setTagValue(int row) {
        // Loads the tab header fields from a material row: final quantity and display type in an
        // init bracket, then scheme and unit, a click-mode sampling evaluation, the material's
        // base unit, tab visibility and the check-value strings.
        IDataModel model=this.getModel();
        // The first two copies are made inside beginInit/endInit and then redrawn through
        // updateSampleSchemHeadView.
        model.beginInit();
        model.setValue("rinsqtyvalue", model.getValue("rinsqty", row));
        model.setValue("showtypeview", model.getValue("showtype", row));
        model.endInit();
        model.updateCache();
        this.updateSampleSchemHeadView();
        // Scheme and unit are copied with ordinary setValue calls, outside the init bracket.
        model.setValue("sampschemeview", model.getValue("sampscheme", row));
        model.setValue("unitview", model.getValue("unitfield", row));
        // Click mode rebuilds only the summary and tab fields from the current scheme without
        // rewriting the row.
        this.sampschemeChange(row,true);
        // 赋值计量单位
        DynamicObject material =(DynamicObject)model.getValue("materialid", row);
        // A row without a material, or a material without a base unit, leaves the base unit as it
        // was.
        DynamicObject baseunit = Objects.nonNull(material) ? material.getDynamicObject("baseunit"):null;
        if (null != baseunit) {
            // Set without a row index, unlike the row-level writes elsewhere.
            model.setValue("baseunit",baseunit);
        }
        // 根据物料行的显示类型显示和“物料明细”页签“检验数据网点”页签下的“合格值/不合格值”（字段key：sampckvalstr，字段名称：合格值/不合格值）
        this.setShowTypeTabVisble(row);
        // 赋值合格值/不合格值
        InspectCkvalHelper.refreshCkValStr(model,this.getView());
    }

    /**
     * 切换质检业务类型时，是否清空分录的回调
     * @param result
     */
    @Override
    public void callBiztypeChange(MessageBoxResult result) {
        // Result of the business-type change confirmation. Yes removes all material rows, adds a
        // fresh one and reloads route and transaction-type controls; Cancel restores the previous
        // business type from the page cache entry "biztypetmp" in init mode; any other result does
        // nothing.
        super.callBiztypeChange(result);
        IDataModel model =this.getModel();
        switch(result) {
            case Yes:
                // 选择是，清空分录页面
                // 删除物料明细
                DynamicObjectCollection matintoentity = model.getEntryEntity("matintoentity");
                // Rows are removed from the last index down so the indices of rows not yet removed
                // stay valid; with three rows the loop deletes rows 2, 1 and 0.
                for(int i = matintoentity.size() - 1; i >= 0; --i) {
                    model.deleteEntryRow("matintoentity", i);
                }
                // 执行新增行处理
                this.getView().invokeOperation("newentry");
                // 重新加载质检路线及物流角色控制
                BizTypeHelper.qrouteDeal(this.getView());
                // 重新加载事务类型控制
                this.initTransacType();
                // Transaction-type controls are reinitialised after the route reload, for the
                // newly added row.
                break;
            // 选择否，将质检业务类型值改为切换之前的值
            case Cancel:
                // The previous value is restored inside an init bracket and redrawn explicitly.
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

    /**
     * 拉单之前逻辑校验
     * @return
     */
    private QmcErrorCode validDrawBeforeDoOpr() {
        // Returns the first failing rule or null when both pass: an empty org yields the org
        // message, and the business type is checked only when the org is present.
        QmcErrorCode qmcErr =null;
        DynamicObject org=(DynamicObject)this.getModel().getValue("org");
        if (org ==null) {
            qmcErr =QmcBaseErrorCode.getErrorInfo(ErrorTypeEnum.Msg_MustZJOrg);
        }
        DynamicObject biztype=(DynamicObject)this.getModel().getValue("biztype");
        // Once an error is set it is kept, so at most one message is reported.
        if (qmcErr == null && biztype ==null) {
            qmcErr =QmcBaseErrorCode.getErrorInfo(ErrorTypeEnum.Msg_MustBizType);
        }
        // Null means the draw may proceed.
        return qmcErr;
    }

    /**
     * 拉单之前逻辑处理
     * @param args
     */
    private void drawBeforeDoOpr(BeforeDoOperationEventArgs args) {
        // 拉单业务规则校验
        QmcErrorCode qmcErr =  this.validDrawBeforeDoOpr();
        // Shows the error and cancels the draw; blank rows are left untouched in that case.
        if (qmcErr != null) {
            QmcErrorCodeUtils.showMessge(this.getView(),qmcErr);
            args.setCancel(true);
            return;
        }
        // 如果物料分录为空行，删除
        if (this.getModel().getEntryRowCount("matintoentity") == 1) {
            // A lone row without a material is removed before drawing, then any other rows without
            // a material are removed as well.
            if (this.getModel().getValue("materialid", 0) == null) {
                this.getModel().deleteEntryRow("matintoentity", 0);
            }
        }
        ControlUtil.deleteEmptyRows(this.getModel(), "matintoentity", "materialid");
    }

    /**
     * 计算基本单位合格数量、不良品数量
     * @param changeData
     */
    private void caleBaseQty(ChangeData changeData) {
        // Recomputes base-unit quantities (total, good, bad) for a row. When material, unit and
        // base unit are all set, each quantity is converted from the row unit to the base unit;
        // when any of the three is absent, all three base quantities are written as zero.
        int rowIndex = changeData.getRowIndex();
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();
        DynamicObject materialidObj = DynamicObjDataUtil.getDataModelDynamicObjectData(dm, "materialid", rowIndex);
        DynamicObject unitfieldObj = DynamicObjDataUtil.getDataModelDynamicObjectData(dm, "unitfield",rowIndex);
        DynamicObject baseunitObj = DynamicObjDataUtil.getDataModelDynamicObjectData(dm, "baseunit",rowIndex);
        // Zero defaults are written when conversion is not possible.
        BigDecimal baseqty=BigDecimal.ZERO;
        BigDecimal basequaliqty=BigDecimal.ZERO;
        BigDecimal baseunqlyqty=BigDecimal.ZERO;
        // Conversion cache local to this call, shared by the three conversions so they reuse the
        // same lookups.
        Map<String, DynamicObject> cacheCovertQtyMap = new HashMap<>(16);
        if(null== materialidObj || null==unitfieldObj || null==baseunitObj) {
        }else {
            BigDecimal materialQty = DynamicObjDataUtil.getDataModelBigDecimalData(dm, "materialqty",rowIndex);
            BigDecimal qualiqty = DynamicObjDataUtil.getDataModelBigDecimalData(dm, "qualiqty",rowIndex);
            BigDecimal unqualiqty = DynamicObjDataUtil.getDataModelBigDecimalData(dm, "unqualiqty",rowIndex);
            // 数量转换  将物料的数量和基本单位进行转换 基本单位数量
            baseqty = BaseUnitQtyConVertUtil.getQtyConvert(DynamicObjDataUtil.getDynamicObjectPK(materialidObj),DynamicObjDataUtil.getDynamicObjectPK(unitfieldObj), materialQty, baseunitObj, cacheCovertQtyMap);
            // Same material, unit and base unit as the total conversion, applied to the good and
            // bad quantities.
            basequaliqty = BaseUnitQtyConVertUtil.getQtyConvert(DynamicObjDataUtil.getDynamicObjectPK(materialidObj),DynamicObjDataUtil.getDynamicObjectPK(unitfieldObj), qualiqty, baseunitObj, cacheCovertQtyMap);
            baseunqlyqty = BaseUnitQtyConVertUtil.getQtyConvert(DynamicObjDataUtil.getDynamicObjectPK(materialidObj),DynamicObjDataUtil.getDynamicObjectPK(unitfieldObj), unqualiqty, baseunitObj, cacheCovertQtyMap);
        }
        // Values are written in init mode, then each of the three views is refreshed for this row
        // only.
        dm.beginInit();
        dm.setValue("baseqty",baseqty,rowIndex);
        dm.setValue("basequaliqty", basequaliqty, rowIndex);
        dm.setValue("baseunqlyqty", baseunqlyqty, rowIndex);
        dm.endInit();
        fv.updateView("baseqty",rowIndex);
        fv.updateView("basequaliqty",rowIndex);
        fv.updateView("baseunqlyqty",rowIndex);
    }

    /**
     * 合格数量、不合格数量 联动改变
     * @param changeData
     * @param fieldName
     */
    private void updateJudQty(ChangeData changeData,String fieldName) {
        // 物料行索引
        int rowIndex = changeData.getRowIndex();
        // Keeps good and bad quantities complementary: setting one writes the other as material
        // quantity minus the new value, floored at zero. Example: material quantity 100 and good
        // quantity 30 give bad 70; good quantity 120 gives bad 0. Skipped entirely when material,
        // unit or base unit is empty.
        IDataModel dm = this.getModel();
        IFormView fv = this.getView();
        DynamicObject materialidObj = DynamicObjDataUtil.getDataModelDynamicObjectData(dm, "materialid",rowIndex);
        DynamicObject unitfieldObj = DynamicObjDataUtil.getDataModelDynamicObjectData(dm, "unitfield", rowIndex);
        DynamicObject baseunitObj = DynamicObjDataUtil.getDataModelDynamicObjectData(dm, "baseunit", rowIndex);
        BigDecimal materialQty = DynamicObjDataUtil.getDataModelBigDecimalData(dm, "materialqty", rowIndex);
        if(null== materialidObj || null==unitfieldObj || null==baseunitObj) {
        }else {
            // The new value of the edited field; the other field is derived from it.
            BigDecimal qtyVal =  BigDecimalUtil.toBigDecimal(changeData.getNewValue());
            switch(fieldName) {
                case "qualiqty":
                    // Floor at zero so a value above the material quantity cannot make the
                    // counterpart negative.
                    BigDecimal unQuliQtyVal = materialQty.subtract(qtyVal);
                    if (unQuliQtyVal.compareTo(BigDecimal.ZERO) < 0) {
                        unQuliQtyVal = BigDecimal.ZERO;
                    }
                    dm.setValue("unqualiqty", unQuliQtyVal, rowIndex);
                    fv.updateView("unqualiqty", rowIndex);
                    break;
                case "unqualiqty":
                    // Same rule with roles swapped: bad 25 against quantity 100 gives good 75.
                    BigDecimal quliQtyVal = materialQty.subtract(qtyVal);
                    if (quliQtyVal.compareTo(BigDecimal.ZERO) < 0) {
                        quliQtyVal = BigDecimal.ZERO;
                    }
                    dm.setValue("qualiqty", quliQtyVal, rowIndex);
                    fv.updateView("qualiqty", rowIndex);
                    break;
                default:
                    break;
            }
            // 重新计算基本单位合格数量、不合格数量
            this.caleBaseQty(changeData);
        }
    }

    /**
     * 抽样方案变更
     * @param changeData
     */
    private void updateSampScheme(ChangeData changeData) {
        // The tab copy of the scheme is updated only for the focused row; the row's sampling
        // evaluation is always rerun in non-click mode.
        IDataModel dm =this.getModel();
        Object newValue = changeData.getNewValue();
        //变更行号
        int rowIndex =changeData.getRowIndex();
        // 判断是否为焦点行，如果为焦点行，则设置页签旁的抽样方案视图
        if (this.isFocusRow("matintoentity", rowIndex)) {
            dm.setValue("sampschemeview",newValue);
        }
        // 抽样方案评估变更
        this.sampschemeChange(rowIndex,false);
    }

    /**
     * 计量单位变动事件
     * @param changeData
     */
    private void updateUnitfield(ChangeData changeData) {
        // The tab unit copy follows the new unit only for the focused row, but the tab unit view
        // is redrawn in either case; base-unit quantities are then recomputed.
        IDataModel model = this.getModel();
        // 新数据
        Object newValue =changeData.getNewValue();
        // 更新行号
        int rowIndex=changeData.getRowIndex();
        // 判断是否为焦点行，如果是焦点行，刷新“抽样方案评估页签”的计量单位内容
        if (this.isFocusRow("matintoentity", rowIndex)) {
            model.setValue("unitview",newValue);
        }
        this.getView().updateView("unitview");
        // 计算基本单位的合格数量、不良品数量
        this.caleBaseQty(changeData);
    }

    /**
     * 复抽样数量 联动改变
     *
     * @param changeData
     */
    private void updateRinsQtyValue(ChangeData changeData) {
        // Copies the tab's final sample quantity into the current material row's sample quantity;
        // nothing happens without a current row. When that write reaches updateRinsQty, both
        // values are equal and it returns without writing back.
        IDataModel dm = this.getModel();
        BigDecimal rinsQty = BigDecimalUtil.toBigDecimal(changeData.getNewValue());
        // 获取当前物料行索引
        int curIndex = dm.getEntryCurrentRowIndex("matintoentity");
        // Without a current material row there is no row to copy to.
        if (curIndex < 0) {
            return;
        }
        // 设置物料行的实际抽样数量的值
        dm.setValue("rinsqty", rinsQty, curIndex);
    }

    /**
     * 复抽样数量 联动改变
     *
     * @param changeData
     */
    private void updateRinsQty(ChangeData changeData) {
        // Updates the real value through InspectCkvalHelper, then mirrors the new row quantity
        // into the tab field unless the two already agree.
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        InspectCkvalHelper.updateRinsQtyRealValue(changeData, model, view);

        BigDecimal rinsQtyValue = DynamicObjDataUtil.getDataModelBigDecimalData(model, "rinsqtyvalue");
        BigDecimal rinsQty = BigDecimalUtil.toBigDecimal(changeData.getNewValue());
        // compareTo ignores scale, so 5 and 5.00 are equal and no write happens.
        if (rinsQtyValue.compareTo(rinsQty) == 0) {
            return;
        }

        // The tab value is written in init mode and redrawn explicitly.
        model.beginInit();
        model.setValue("rinsqtyvalue", rinsQty);
        model.endInit();
        view.updateView("rinsqtyvalue");
    }

    /**
     * 显示类型 抽样后的显示类型和抽样前分录行的显示类型
     *
     * @param changeData
     */
    private void updateShowType(ChangeData changeData) {
        // Copies the tab display type to the current material row, then updates which check-value
        // tab is shown and refreshes the check-value strings; without a current row nothing
        // happens.
        IDataModel dm = this.getModel();
        // 获取新值
        Object newValue = changeData.getNewValue();
        // 获取当前物料行索引
        int curIndex = dm.getEntryCurrentRowIndex("matintoentity");
        if (curIndex < 0) {
            return;
        }
        // 设置物料行的显示类型的值
        dm.setValue("showtype", newValue, curIndex);
        // 根据物料行的显示类型显示和“物料明细”页签“检验数据网点”页签下的“合格值/不合格值”（字段key：sampckvalstr，字段名称：合格值/不合格值）
        this.setShowTypeTabVisble(curIndex);
        // 赋值合格值/不合格值
        InspectCkvalHelper.refreshCkValStr(dm,this.getView());
    }

    /**
     * 根据物料行的显示类型显示和“物料明细”页签“检验数据网点”页签下的“合格值/不合格值”
     *（字段key：sampckvalstr，字段名称：合格值/不合格值）
     * @param rowIndex
     */
    private void setShowTypeTabVisble(int rowIndex) {
        // Shows either the by-project or the by-sample check-value tab according to the row's
        // display type, but only when the row is the current material row; any other display-type
        // value leaves visibility as it was.
        IDataModel dm = this.getModel();
        // 获取物料行索引
        int curIndex = dm.getEntryCurrentRowIndex("matintoentity");
        // Rows other than the current one are ignored, since the tabs show the current row only.
        if (curIndex < 0 || rowIndex!=curIndex) {
            return;
        }
        IFormView fv =this.getView();
        String showtype = DynamicObjDataUtil.getDataModelStringData(dm, "showtype",rowIndex);
        // By project shows "adv_project" and hides "adv_example"; by sample does the reverse.
        if (StringUtils.equalsIgnoreCase(showtype, ShowTypeEnum.ByProject.getValue())) {
            fv.setVisible(Boolean.TRUE, "adv_project");
            fv.setVisible(Boolean.FALSE, "adv_example");
        } else if (StringUtils.equalsIgnoreCase(showtype, ShowTypeEnum.ByExample.getValue())) {
            fv.setVisible(Boolean.FALSE, "adv_project");
            fv.setVisible(Boolean.TRUE, "adv_example");
        }
    }

    /**
     * 记录界面修改的分录忽略字段
     * @param changeData 变更数据
     * @param fieldName 字段名称
     */
    private void dealBizChange(ChangeData changeData, String fieldName) {
        // Marks an edited entry field as ignored for the change prompt when it appears in the
        // ignored-fields map.
        String fieldNameId = fieldName + "_id";
        // Loaded here on first use because the field is empty until a property change occurs.
        if(mIngoreEntryFields==null || mIngoreEntryFields.size()<=0) {
            mIngoreEntryFields = InspectBillHelper.getIngoreEntryFields();
        }
        // 查看集合中是否存在”字段名称_id“的字段
        if (changeData.getDataEntity().getDataEntityType().getProperties().containsKey(fieldNameId)) {
            // When the entity has a "<field>_id" property, that name is used for the map lookup
            // and the mark; for example "materialid" becomes "materialid_id" if such a property
            // exists.
            fieldName = fieldNameId;
        }
        // Fields not in the map are left for the normal change check.
        if(!mIngoreEntryFields.containsKey(fieldName)) {
            return;
        }
        // The change is recorded on the entity row that carried the change.
        BizChangeWinUtil.setIngoreField(fieldName,changeData.getDataEntity(),mIngoreEntryFields);
    }

    /**
     * 基本校验
     * @return
     */
    private String validBeforeF7Select(BeforeF7SelectEvent e) {
        // Returns the org-required message when the org is empty and the lookup is for the
        // inspection department or sub-inspector; every other case returns an empty string, which
        // the caller treats as valid.
        String errStr="";
        String key =e.getProperty().getName();
        IDataModel model = this.getModel();
        DynamicObject org=(DynamicObject)model.getValue("org");
        // The set of org-dependent lookups is rebuilt on each call through an anonymous HashSet
        // subclass with an initializer block.
        Set<String > validOrgKeys =new HashSet<String>(10) {
            {
                this.add("insdepartment");
                this.add("subinspector");
            }
        };
        // Other lookups open without an org.
        if (org == null && validOrgKeys.contains(key)) {
            QmcErrorCode qmcErr = QmcBaseErrorCode.getErrorInfo(ErrorTypeEnum.Msg_MustZJOrg);
            errStr = qmcErr.getErrorCode().getMessage();
        }
        return errStr;
    }

    /**
     * 特征字段变更重新匹配检验方案，并更新方案相关页面数据
     * @param rowIndexSet
     * @param inspectProGlobalCache
     * @param args 匹配到检验方案后，需要进行的操作所需要的参数
     */
    private void matchInspectPro(Set<Integer> rowIndexSet, InspectProGlobalCache inspectProGlobalCache, InspectDealArgs args){
        // 获取检验单主数据模型
        args.setBillData(this.getModel().getDataEntity(true));
        // Fills the match arguments with the live bill, the view, the inspection valuation factory
        // and the bill's field keys for department, inspector, standard, sampling scheme and
        // work-shop rule, then matches programs for the given rows; buildInspectDealArgs sets the
        // same keys.
        args.setView(this.getView());
        // 初始化检验方案的子类对象
        args.setFactory(new InspectProVoluationInspect());
        // 获取检验方案估值关键依赖数据字段模型
        InspproVoluationKeyModel voluationKeyModel = args.getVoluationKeyModel();
        // 设置估值关键规则参数
        voluationKeyModel.setEntryKey("matintoentity");
        // These keys tell the matcher which bill fields receive the matched program's values.
        voluationKeyModel.setInspectDeptKey("insdepartment");
        voluationKeyModel.setInspectUserKey("subinspector");
        voluationKeyModel.setInspectStdKey("inspectionstd");
        voluationKeyModel.setInspectSampKey("sampscheme");
        voluationKeyModel.setInspectWsKey("wsrule");
        // 将要匹配的物料行下标集合写入匹配参数中
        args.setRowIndexSet(rowIndexSet);
        // 去匹配
        InspectProMatchHelper.inspectProDeal(args, inspectProGlobalCache);
    }

    /**
     * 拉单后 匹配检验方案
     */
    private void matchInspProAfterDraw() {
        // Collects material rows flagged as first drawn and matches programs for them.
        Set<Integer> rowIndexSet = new HashSet<>(16);
        // 获取所有的检验单行
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("matintoentity");
        // 获取第一次拉单的行
        for (int i=0;i<entrys.size();i++) {
            // Only rows flagged as first drawn are re-matched, so rows already on a saved bill
            // keep their programs.
            if (DynamicObjPropUtil.isFirstDrawByDyo(entrys.get(i))){
                rowIndexSet.add(i);
            }
        }
        // drawNow is true only when at least one drawn row was found.
        InspectDealArgs args = new InspectDealArgs();
        // An empty set is still passed to the matcher, with drawNow false.
        args.setDrawNow(rowIndexSet.size()>0);
        this.matchInspectPro(rowIndexSet, new InspectProGlobalCache(), args);
    }

    /**
     * 首次拉单的物料行计算检验项目抽样数量
     */
    private void computeSampQtyAfterDraw() {
        // For first-drawn material rows, computes sample data for inspection items whose sample
        // quantity is zero and that have a sampling scheme, then raises the row's sample quantity
        // to the largest item sample quantity. Example: items with 5, 8 and 3 and a row quantity
        // of 6 set it to 8; a row quantity of 10 stays.
        IDataModel model = this.getModel();
        DynamicObjectCollection entrys = model.getEntryEntity("matintoentity");
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            Boolean isFirstDraw = DynamicObjPropUtil.isFirstDrawByDyo(entry);
            // Rows that were not first drawn keep their saved sampling data.
            if (isFirstDraw) {
                DynamicObjectCollection projEntrys = entry.getDynamicObjectCollection("inspsubentity");
                // The sample-number rule comes from the whole model, so every row gets the same
                // rule.
                String rule = InspectCommonHelper.getSampNumRule(model);
                Boolean joininspectFlag = DynamicObjDataUtil.getDataModelBooleanData(model, "joininspectflag");
                for (DynamicObject projEntry : projEntrys) {
                    // Joint-inspection items of a joint-inspection bill are left as they are, as
                    // are items that already have a sample quantity.
                    if (!(joininspectFlag && projEntry.getBoolean("isjoininspect"))
                        && BigDecimal.ZERO.compareTo(projEntry.getBigDecimal("projsampqty")) == 0) {
                        // 获取当前行的抽样方案
                        DynamicObject projSamp = projEntry.getDynamicObject("projsamp");
                        if (Objects.nonNull(projSamp)) {
                            // Sample size is computed from the item's scheme, the row's material
                            // quantity and unit, and the rule.
                            CkSampleCaleModel sampleModel =
                                new CkSampleCaleModel(projSamp, entry.getBigDecimal("materialqty"), entry.getDynamicObject("unitfield"), rule);
                            CkSampleCaleResModel resModel = InspectBillSampleHelper.getSampleInfo(sampleModel);
                            InspectBillSampleHelper.setCKProjectSampleRow(entry, projEntry, resModel);
                        }
                    }
                }
                // With no inspection items the maximum is absent and the row quantity is
                // unchanged.
                Optional<BigDecimal> maxProjSampQtyOpt = projEntrys.stream().map(o -> o.getBigDecimal("projsampqty")).max(Comparator.naturalOrder());
                BigDecimal matSampQty = entry.getBigDecimal("rinsqty");
                if (maxProjSampQtyOpt.isPresent()) {
                    BigDecimal maxProjSampQty = maxProjSampQtyOpt.get();
                    // The row quantity is only raised, never lowered.
                    if (maxProjSampQty.compareTo(matSampQty) > 0) {
                        model.setValue("rinsqty", maxProjSampQty, i);
                    }
                }
            }
        }
    }

    /**
     * 默认选择物料分录行的第一行
     *
     * @param rowIndex
     */
    private void selectFirstMatRow(int rowIndex) {
        // Selects the given material row and loads its values into the tab when the entry is
        // non-empty and that row has a material; a row without material only gets tab visibility
        // set, and an empty entry changes nothing.
        IDataModel dm =this.getModel();
        DynamicObjectCollection entryEntity = dm.getEntryEntity("matintoentity");
        // 默认选中第一行，且有数据
        if (!entryEntity.isEmpty() && null != dm.getValue("materialid",rowIndex)) {
            // Selecting alone does not fire the row-click handler, so setTagValue is called
            // directly.
            EntryGrid entryGrid = this.getView().getControl("matintoentity");
            entryGrid.selectRows(rowIndex);
            this.setTagValue(rowIndex);
        } else if(!entryEntity.isEmpty()){
            // 默认获取第一行的显示类型，并设置页旁签隐藏
            this.setShowTypeTabVisble(rowIndex);
        }
    }

    /**
     * 带入 检验项目、抽样方案建、计量单位、检验方式
     *
     * @param e
     */
    private void inspItemAfterF7(AfterF7SelectEvent e) {
        // After an inspection item is chosen, its detail lines are spread over the item sub-entry
        // of the current material row: the first line fills the row that opened the lookup, every
        // further line becomes a new row right after it, and rows from that point on are
        // renumbered.
        ListSelectedRowCollection selectedRowColls =e.getListSelectedRowCollection();
        if(selectedRowColls.isEmpty()){
            return;
        }
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        BasedataEdit basedataEdit = (BasedataEdit) e.getSource();
        String key = basedataEdit.getKey();
        // Only the inspection-item field gets this treatment; other lookups routed here return
        // unchanged.
        if("inspectionitem".equals(key)) {
            int matRowIndex = model.getEntryCurrentRowIndex("matintoentity");
            DynamicObjectCollection subEntry = this.getSubEntry(matRowIndex,"inspsubentity");
            DynamicObjectType dynamicObjectType = subEntry.getDynamicObjectType();
            // The row index stored by beforeF7Select; without that cache entry parseInt fails.
            int inspSubIndex = Integer.parseInt(this.getPageCache().get("inspRowIndex"));
            DynamicObject inspRow = subEntry.get(inspSubIndex);
            // Only the first selected item is loaded, even if the lookup returned several keys.
            DynamicObject inspItemObj = BusinessDataServiceHelper.loadSingle(selectedRowColls.getPrimaryKeyValues()[0],"qcbd_inspectionitems");
            DynamicObjectCollection entryEntity = inspItemObj.getDynamicObjectCollection("entryentity");
            // Example: lookup opened from row 2 of five rows and the item has three lines, so rows
            // 2, 3 and 4 hold the lines and the old rows 3 and 4 move to 5 and 6.
            int size = entryEntity.size();
            for(int i=0;i<size;i++){
                DynamicObject projRow;
                // The first line reuses the existing row so the edited row keeps its place and
                // identity.
                if(0 == i){
                    projRow = inspRow;
                }else{
                    projRow = new DynamicObject(dynamicObjectType);
                }
                projRow.set("inspectionitem",inspItemObj);
                this.copyItemData(projRow, entryEntity.get(i),inspSubIndex+i);
                if(0 == i){
                    continue;
                }
                // New rows are inserted at consecutive indices after the lookup row.
                subEntry.add(inspSubIndex+i, projRow);
            }
            // Size after insertion; in the example it is 7.
            int nowSize = subEntry.size();
            for(int i = inspSubIndex; i < nowSize; i++){
                // Filled and inserted rows have their item result cleared; in the example rows 2
                // to 4.
                int endAddIndex = inspSubIndex+size;
                if(i < endAddIndex){
                    this.getModel().setValue("projckresult", "",i);
                }
                // Sequence numbers are one-based and renumbered from the lookup row to the end,
                // giving 3 to 7 in the example.
                subEntry.get(i).set("seq",i+1);
            }
            // The entry cache is updated after the direct collection changes, then the grid is
            // redrawn.
            model.updateEntryCache(subEntry);
            view.updateView("inspsubentity");
        }
    }

    /**
     * 检验项目关联出来的数据填充数据 inspectmethod 检验方式
     * inspectioncontent 检验内容 inspectbasis 检验依据 inspectinstruct 检验说明 keyquality 关键质量特性
     * @param inspRow 检验项目分录行
     * @param inspItem 检验项目明细
     * @param rowIndex 行下标
     */
    private void copyItemData(DynamicObject inspRow, DynamicObject inspItem,int rowIndex) {
        // 检验方式
        inspRow.set("inspectmethod", inspItem.get("checkmethod"));
        // 检验内容
        inspRow.set("inspectioncontent", inspItem.get("checkcontent"));
        // 检验依据
        inspRow.set("inspectbasis", inspItem.get("checkbasis"));
        // 检验说明
        inspRow.set("inspectinstruct", inspItem.get("checkinstruct"));
        // 关键质量特性
        inspRow.set("keyquality", inspItem.get("keyquality"));
        // 计量单位
        inspRow.set("inspecunitid", inspItem.get("unit"));
        // 给合格/不合格值赋值
        inspRow.set("projckvalstr", InspectCkvalHelper.getCkValStr());
        // Copies method, content, basis, instruction, key quality and unit from an item line, sets
        // the default check-value string and then resets standard, limits, counts and sampling so
        // the row starts fresh; a unique id is generated only when the row has none, so a reused
        // row keeps its id.
        if(StringUtils.isEmpty(inspRow.getString("uquuid"))) {
            inspRow.set("uquuid",Uuid16.create().toString());
        }
        // Sequence is the one-based position the row will occupy.
        inspRow.set("seq",rowIndex+1);
        // Frequency, norm type, match flag, standard value, limits, counts and sampling scheme are
        // reset because they belonged to the previous item.
        inspRow.set("inspectfreq", null);
        inspRow.set("normtype", "");
        inspRow.set("matchflag", null);
        inspRow.set("specvalue", "");
        inspRow.set("topvalue", null);
        inspRow.set("downvalue", null);
        inspRow.set("projqualifiyqty", 0);
        inspRow.set("projunqualifiyqty", 0);
        inspRow.set("projsampqty", 0);
        inspRow.set("projsamp", null);
        inspRow.set("projacceptqty", 0);
    }

    /**
     * 切换事务类型
     * @param changeData
     */
    protected void transacTypeChange(ChangeData changeData) {
        // On a non-empty new transaction type: controls are reset, programs are re-matched for
        // every material row only when the change affects program dimensions, sampling is
        // re-evaluated for every row, and the tab sample quantity is copied from the current row.
        // A cleared transaction type does nothing.
        DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
        DynamicObject newValue = (DynamicObject) changeData.getNewValue();
        // Clearing the transaction type leaves controls and rows unchanged.
        if (Objects.nonNull(newValue)) {
            IDataModel model = this.getModel();
            // Controls are reset before matching, so visibility follows the new type even if
            // nothing is re-matched.
            this.initTransacTypeControl(newValue);
            // 判断是否改变影响方案维度
            boolean matchFlag = TransacTypeHelper.isChangeDimenOfTransacType(oldValue, newValue);
            // 默认需对全部物料分录匹配
            int matRowCount = model.getEntryRowCount("matintoentity");
            Set<Integer> rowIndexSet = new HashSet<>(16);
            for (int i = 0; i < matRowCount; i++) {
                rowIndexSet.add(i);
            }
            // TransacTypeHelper decides from the old and new values whether program dimensions
            // changed.
            if (matchFlag) {
                this.matchInspectPro(rowIndexSet, new InspectProGlobalCache(), new InspectDealArgs());
            }
            // 改变抽样方案
            for (Integer rowIndex : rowIndexSet) {
                // Sampling is re-evaluated for all rows whether or not programs were re-matched.
                this.sampschemeChange(rowIndex, false);
            }
            // 设置实际抽样数量抽样数量
            int curIndex = -1 == model.getEntryCurrentRowIndex("matintoentity") ? 0 : model.getEntryCurrentRowIndex("matintoentity");
            // With no current row, row 0 is used; its sample quantity is written to the tab in
            // init mode and redrawn.
            Object curValue = model.getValue("rinsqty", curIndex);
            model.beginInit();
            model.setValue("rinsqtyvalue", curValue);
            model.endInit();
            this.getView().updateView("rinsqtyvalue");
        }
    }

    /**
     * 切换事务类型/拉单后，控制"选择联合检验"按钮、"显示抽样/抽样结果/检验结果"页签
     * @param transacType 事务类型
     */
    private void initTransacTypeControl(DynamicObject transacType) {
        // 检验项目修改标识
        boolean inspItemMod = transacType.getBoolean("inspitemmodflg");
        // Three flags of the transaction type drive the form: item-change permission (also stored
        // on the bill), the sampling panel and the check-value columns.
        this.getModel().setValue("inspitemmodflg", inspItemMod);
        // 设置检验项目页签下的 “新增项目/删除项目/选择联合检验”按钮的可见性
        IFormView view =this.getView();
        // Add item, delete item and select joint inspection are shown only when item changes are
        // allowed.
        view.setVisible(inspItemMod, "additem", "deleteitem", "selectjoininspect");
        // 抽样标识
        boolean inspSampShow = transacType.getBoolean("inspsampprojflag");
        // The sampling panel is shown or hidden by the sampling flag.
        view.setVisible(inspSampShow, "flexpanelap3");
        // 检验数据网点标识
        boolean ckvalFlag = transacType.getBoolean("ckvalflag");
        // Both check-value string columns follow the check-value flag together.
        view.setVisible(ckvalFlag, "projckvalstr", "sampckvalstr");
    }

    // 选择联合检验
    private void selectJoinInspect() {
        // Opens a multi-select list of joint-inspection item rows for the current material row;
        // without a current row or without a material on it a tip is shown instead.
        IDataModel model =this.getModel();
        IFormView view = this.getView();
        // 当前物料行
        int curMatRowIndex = model.getEntryCurrentRowIndex("matintoentity");
        // A negative index means no material row is current.
        if (curMatRowIndex < 0) {
            view.showTipNotification(ResManager.loadKDString("请选择物料行。", "InspectBillPlugin_0", "qmc-qcbd-formplugin"));
        } else if (Objects.isNull(model.getEntryRowEntity("matintoentity", curMatRowIndex).get("materialid"))) {
            view.showTipNotification(ResManager.loadKDString("请选择物料。", "InspectBillPlugin_2", "qmc-qcbd-formplugin"));
        } else {
            // The list form is built from the bill's app id plus "_joininspect", and its result
            // returns under "selectJoinActionId".
            String appId = model.getDataEntityType().getAppId();
            ListShowParameter showParameter =ShowFormHelper.createShowListForm(appId+"_joininspect", true, 2, true);
            showParameter.setSelectedEntity("inspsubentity");
            //设置列表是否为单选模式
            ControlUtil.setListSelectedMode(showParameter, false);
            // The callback id matches the check at the start of closedCallBack.
            showParameter.setCloseCallBack(new CloseCallBack(this, "selectJoinActionId"));
            List<QFilter> filters =new ArrayList<QFilter>();
            // Only joint-inspection bills in status "C" are listed.
            filters.add(new QFilter("billstatus", "=", "C"));
            // 获取当前物料行下已关联的联合检验单行
            DynamicObjectCollection projEntrys = model.getEntryEntity("matintoentity").get(curMatRowIndex).getDynamicObjectCollection("inspsubentity");
            // Item rows already linked (joint entry id above zero) are collected so they can be
            // left out of the list.
            Set<Long> joinInspEntryidSet=projEntrys.stream().map(o->o.getLong("joininspentryid")).filter(o->o>0).collect(Collectors.toSet());
            if(!CollectionUtils.isEmpty(joinInspEntryidSet)) {
                // The exclusion filter is added only when something is linked, avoiding a "not in"
                // filter over an empty set.
                filters.add(new QFilter("matintoentity.inspsubentity.id", "not in", joinInspEntryidSet));
            }
            showParameter.getListFilterParameter().setQFilters(filters);
            this.getView().showForm(showParameter);
        }
    }

    // 选择联合检验返回值
    private void selectJoinInspectCloseBack(ClosedCallBackEvent closedCallBackEvent) {
        // Applies chosen joint-inspection item rows to the current material row; a null result, as
        // when the list closes without a selection, changes nothing.
        IDataModel model =this.getModel();
        Map<String,DynamicObject> cacheMap = new HashMap<>(16);
        // The conversion cache is shared by every joined row copied in this call.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        // Nothing is done unless the list returned a selection.
        if(Objects.nonNull(returnData)) {
            int matRowIndex = model.getEntryCurrentRowIndex("matintoentity");
            DynamicObject curMatEntry = model.getDataEntity(true).getDynamicObjectCollection("matintoentity").get(matRowIndex);
            // Selected keys are split by level: bills, material entries and item sub-entries.
            Set<Long> billIds =Arrays.stream(returnData.getPrimaryKeyValues()).map(o->(Long)o).collect(Collectors.toSet());
            Set<Long> entryIds=Arrays.stream(returnData.getEntryPrimaryKeyValues()).map(o->(Long)o).collect(Collectors.toSet());
            Set<Long> subEntryIds = Arrays.stream(returnData.getSubEntryPrimaryKeyValues()).map(o->(Long)o).collect(Collectors.toSet());
            IFormView view = this.getView();
            JoinInspectEntityModel entityModel = JoinInspectHelper.getEntityModel(view.getEntityId());
            String otherSelectFields="isjoininspect,inspectmethod,inspectfreq,inspectbasis,inspectinstruct,inspecunitid";
            // Loads the selected joint bills in status "C" with the extra item fields needed for
            // copying.
            DynamicObject[] joinInspectInfoArr = JoinInspectHelper.getInspectInfoCommon(entityModel.getJoinInspectBill(),billIds,entryIds,null,"C",new String[] {otherSelectFields});
            for(DynamicObject inspectInfo:joinInspectInfoArr) {
                DynamicObjectCollection joinMatEntrys = inspectInfo.getDynamicObjectCollection("matintoentity");
                for(DynamicObject joinMatEntry:joinMatEntrys) {
                    List<Integer > seqs = new ArrayList<>();
                    DynamicObjectCollection joinProjEntrys = joinMatEntry.getDynamicObjectCollection("inspsubentity");
                    for(DynamicObject joinProjEntry:joinProjEntrys) {
                        // Item rows are picked by id and remembered by their sequence numbers,
                        // which chooseJoinData uses to select them.
                        if(subEntryIds.contains(joinProjEntry.getLong("id"))) {
                            seqs.add(joinProjEntry.getInt("seq"));
                        }
                    }
                    // Selected item rows are narrowed first, then copied into the current material
                    // row.
                    JoinInspectHelper.chooseJoinData(joinMatEntry,seqs);
                    JoinInspectHelper.joinRowToInspRow(joinMatEntry,curMatEntry,entityModel,Boolean.TRUE,cacheMap);
                }
            }
            // 检验数量需要对去抽样数量进行对比
            BigDecimal rinsQtyValue = DynamicObjDataUtil.getDataModelBigDecimalData(model,"rinsqtyvalue");
            BigDecimal rinsQty = curMatEntry.getBigDecimal("rinsqty");
            // The tab sample quantity is only raised: with a tab value of 5 and a row quantity of
            // 8 it becomes 8; a row quantity of 3 leaves 5.
            if(rinsQty.compareTo(rinsQtyValue)>0) {
                model.setValue("rinsqtyvalue",rinsQty);
            }
            // 修改合格/不合格值
            DynamicObjectCollection inspSubEntry = curMatEntry.getDynamicObjectCollection("inspsubentity");
            for(DynamicObject inspRow:inspSubEntry) {
                // Check values and chosen sample quantities are truncated to whole numbers before
                // the check-value string is built from them.
                int projCakVal = inspRow.getBigDecimal("projckval").intValue();
                int chooseSampQty = inspRow.getBigDecimal("choosesampqty").intValue();
                inspRow.set("projckvalstr",InspectCkvalHelper.getCkValStr(projCakVal,chooseSampQty));
            }
            model.updateEntryCache(inspSubEntry);
            view.updateView("inspsubentity");
            view.updateView("sampqualqty",matRowIndex);
            view.updateView("samunqualqty", matRowIndex);
            view.updateView("samplingresult", matRowIndex);
        }
    }

    // 联合检验单查询
    private void queryJoinInspect() {
        // Opens the joint-inspection bills linked to the selected inspection-item rows, or to all
        // item rows when none is selected, in a new main tab; a tip is shown when no material row
        // is current or nothing is linked.
        IDataModel model =this.getModel();
        IFormView view = this.getView();
        // 当前物料行
        int curMatRowIndex = model.getEntryCurrentRowIndex("matintoentity");
        if (curMatRowIndex < 0) {
            view.showTipNotification(ResManager.loadKDString("请选择物料行。", "InspectBillPlugin_0", "qmc-qcbd-formplugin"));
        } else {
            EntryGrid itemGrid =this.getControl("inspsubentity");
            // Selected grid indices are zero-based.
            int[] rows =itemGrid.getSelectRows();
            Set<Long> itemJoinInspectIds;
            if(rows.length>0) {
                // Sequence minus one turns the one-based sequence into a grid index: selected rows
                // 0 and 2 match sequences 1 and 3.
                itemJoinInspectIds =model.getEntryEntity("inspsubentity").stream().filter(o->ArrayUtils.contains(rows, o.getInt("seq")-1)).map(o->o.getLong("joininspentryid")).collect(Collectors.toSet());
            }else {
                itemJoinInspectIds=model.getEntryEntity("inspsubentity").stream().map(o->o.getLong("joininspentryid")).collect(Collectors.toSet());
            }
            // Id 0 marks an item row without a joint link and is dropped before the empty check.
            itemJoinInspectIds.remove(0L);
            if(CollectionUtils.isEmpty(itemJoinInspectIds)) {
                this.getView().showTipNotification(ResManager.loadKDString("没有关联的联合检验单。", "InspectBillPlugin_1", "qmc-qcbd-formplugin"));
            }else {
                String appId = model.getDataEntityType().getAppId();
                // The list form uses the app id plus "_joininspect_skip", filtered to item rows
                // with the linked ids.
                ListShowParameter showParameter =ShowFormHelper.createShowListForm(appId+"_joininspect_skip", true,0,false);
                List<QFilter> filters =new ArrayList<QFilter>();
                QFilter qFilter =new QFilter("matintoentity.inspsubentity.id","in", itemJoinInspectIds);
                filters.add(qFilter);
                showParameter.getListFilterParameter().setQFilters(filters);
                // The list opens as a new main tab page.
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * 修改物料行的数量大于合格数量时，校验合格数量
     *
     * @param changeData
     */
    private void updateJudMatchQty(ChangeData changeData) {
        // Clamps the good quantity to a new material quantity and sets the bad quantity to the
        // remainder. Example: the quantity drops to 80 with good 90, so good becomes 80 and bad 0;
        // with good 30, bad becomes 50. Skipped when material, unit or base unit is empty.
        IDataModel model =this.getModel();
        // 物料行索引
        int rowIndex = changeData.getRowIndex();
        DynamicObject materialidObj = DynamicObjDataUtil.getDataModelDynamicObjectData(model, "materialid",rowIndex);
        DynamicObject unitfieldObj = DynamicObjDataUtil.getDataModelDynamicObjectData(model, "unitfield", rowIndex);
        DynamicObject baseunitObj = DynamicObjDataUtil.getDataModelDynamicObjectData(model, "baseunit", rowIndex);
        if(null== materialidObj || null==unitfieldObj || null==baseunitObj) {
        }else {
            // The new material quantity from the change, not the model value.
            BigDecimal materialQty = BigDecimalUtil.toBigDecimal(changeData.getNewValue());
            BigDecimal qualiqty = DynamicObjDataUtil.getDataModelBigDecimalData(model, "qualiqty", rowIndex);
            // Good quantity is lowered only when it exceeds the new material quantity.
            if (materialQty.compareTo(qualiqty) < 0) {
                qualiqty=materialQty;
                model.setValue("qualiqty", qualiqty, rowIndex);
            }
            // The bad quantity is always rewritten as the difference once the check passes.
            BigDecimal unqualiqty = materialQty.subtract(qualiqty);
            model.setValue("unqualiqty", unqualiqty, rowIndex);
        }

    }

    /**
     * 联合检验时，禁用含联合检验项目的物料行检验标准
     * @param model
     */
    private void setJoinInspectStdEnable(IDataModel model) {
        // On joint-inspection bills, disables the inspection-standard cell of each material row
        // that has a source bill and at least one joint-inspection item row; other rows and
        // non-joint bills keep their enable state.
        DynamicObjectCollection matEntrys =this.getModel().getEntryEntity("matintoentity");
        Boolean joininspectFlag=DynamicObjDataUtil.getDataModelBooleanData(model, "joininspectflag");
        if(joininspectFlag) {
            for(int i=0;i<matEntrys.size();i++) {
                DynamicObject matEntry = matEntrys.get(i);
                // Rows without a source bill id (0 or negative) are skipped.
                if(matEntry.getLong("srcbillid")>0) {
                    DynamicObjectCollection projEntrys = matEntry.getDynamicObjectCollection("inspsubentity");
                    // One joint item row is enough to lock the row's standard.
                    boolean hasJoinProj = projEntrys.stream().anyMatch(o->o.getBoolean("isjoininspect"));
                    if(hasJoinProj) {
                        // 设置物料行抽检标准禁用
                        this.getView().setEnable(Boolean.FALSE, i, "inspectionstd");
                    }
                }
            }
        }
    }

    /**
     * 事务类型处理
     */
    private void transacTypeDeal(){
        // 获取事务类型
        DynamicObject transacType =DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(),"transactype");
        // With a transaction type set, drawn rows are re-matched and controls initialised; a
        // first-drawn bill without a type gets one initialised; finally the type is locked when
        // any material row comes from an entity that inherits from "qcp_inspecapplypbill".
        if(Objects.nonNull(transacType)) {
            this.matchInspProAfterDraw();
            // 初始化事务类型控件
            this.initTransacTypeControl(transacType);
        }
        // The first-draw flag of the bill itself, not of a row, decides whether a missing type is
        // initialised.
        if(DynamicObjPropUtil.isFirstDrawByDyo(this.getModel().getDataEntity(true)) && Objects.isNull(transacType)){
            this.initTransacType();
        }
        //如果物料行的来源单据为检验申请单，则事务类型不可编辑
        List<String> applyBillEntityNames = MainEntityTypeUtil.getInheritChildNumberLst(new String[] {"qcp_inspecapplypbill"});
        for(DynamicObject entry:this.getModel().getEntryEntity("matintoentity")) {
            // One matching source row is enough to disable the transaction-type field.
            if (applyBillEntityNames.contains(entry.getString("srcbillentity"))) {
                this.getView().setEnable(Boolean.FALSE, "transactype");
                break;
            }
        }

    }

    /**
     * Decides whether a good or bad quantity edit is checked. In status "B" the check runs only
     * when the system parameter "inspect_submit_check" for this field equals "true" (case
     * ignored); otherwise the edit passes unchecked. In any other status it is always checked.
     */
    private void qualifyAndUnqualifyCheck(BeforeFieldPostBackEvent e,FieldEdit fieldEdit, int rowIndex) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object billStatus = model.getValue("billstatus");
        // Only status "B" consults the parameter.
        if("B".equals(billStatus)) {
            //已提交状态下按参数配置决定是否校验
            String fieldKey = fieldEdit.getFieldKey();
            String isCheck = ParameterUtil.getQmcSystemProp("inspect_submit_check", fieldKey);
            // Any value other than "true", including a missing one, skips the check.
            if(!"true".equalsIgnoreCase(isCheck)) {
                return;
            }
        }
        // 判断当前是否可以变更的数据
        boolean permit = ControlUtil.dataChangePermit(model, view, fieldEdit, rowIndex);
        // The edit is rejected when ControlUtil.dataChangePermit denies it.
        e.setCancel(!permit);
    }
    /**
     * 修改检验标准人为变更，联动改变抽样标准，数量
     * @param changeData
     */
    private void inspectionStdPropChange(ChangeData changeData) {
        // Applies the new standard to the changed row through InspectStdHelper on the live bill,
        // then copies the current row's sample quantity into the tab field.
        IDataModel model = this.getModel();
        InspectStdHelper.inspectionstdChange(model.getDataEntity(true),this.getView(),changeData.getNewValue(),changeData.getRowIndex());

        int matRowIndex=this.getModel().getEntryCurrentRowIndex("matintoentity");
        // Both -1 (no current row) and 0 give row 0.
        int realMatRowCurIndex = matRowIndex>0 ? matRowIndex : 0;
        // 更新页签抽样数量
        model.beginInit();
        // The tab value is written in init mode and redrawn explicitly.
        model.setValue("rinsqtyvalue", model.getValue("rinsqty", realMatRowCurIndex));
        model.endInit();
        this.getView().updateView("rinsqtyvalue");
    }

    /**
     * Applies data returned by the check-value editor, only when the bill status is "A" and data
     * was returned.
     */
    private void refreshCkVal(ClosedCallBackEvent closedCallBackEvent, IDataModel model, IFormView view, String status) {
        // In other statuses the returned data is ignored.
        if("A".equals(status)){
            Object returnData = closedCallBackEvent.getReturnData();
            logger.info("检验单回调数据：returnData"+returnData);
            if(null != returnData) {
                // The returned data is treated as a map of sub-entry collections; samples, items
                // and the right-hand result tab are refreshed in that order, then the check-value
                // strings are rebuilt.
                Map<String, DynamicObjectCollection> retDataMap =(HashMap)returnData;
                // 刷新样本分录
                InspectCkvalHelper.refreshSubSamp(retDataMap,model, view,Boolean.TRUE);
                // 刷新抽样标准/检测项目信息
                InspectCkvalHelper.refreshSubInsp(retDataMap,model,view,Boolean.TRUE);
                // 更新右侧实验结果/项目备注
                InspectCkvalHelper.refreshBackTab(retDataMap,model,view);
                InspectCkvalHelper.refreshCkValStr(this.getModel(),view);
            }
        }
    }


    /**
     * 构造检验方案匹配的参数-- 回调中需要再次构造
     */
    private InspectDealArgs buildInspectDealArgs(int[] selectRows) {
        // 构造参数
        InspectDealArgs args = new InspectDealArgs();
        // 获取检验单主数据模型
        args.setBillData(this.getModel().getDataEntity(true));
        // Builds the same match arguments as matchInspectPro for the program dialog and its
        // callback, with the same bill field keys.
        args.setView(this.getView());
        // 初始化检验方案的子类对象
        args.setFactory(new InspectProVoluationInspect());
        // 获取检验方案估值关键依赖数据字段模型
        InspproVoluationKeyModel voluationKeyModel = args.getVoluationKeyModel();
        // 设置估值关键规则参数
        voluationKeyModel.setEntryKey("matintoentity");
        voluationKeyModel.setInspectDeptKey("insdepartment");
        voluationKeyModel.setInspectUserKey("subinspector");
        voluationKeyModel.setInspectStdKey("inspectionstd");
        voluationKeyModel.setInspectSampKey("sampscheme");
        voluationKeyModel.setInspectWsKey("wsrule");
        // With an empty selection no row set is put into the arguments.
        if (selectRows.length != 0) {
            HashSet<Integer> rowIndexSet = new HashSet<>();
            // Only the first selected material row is matched, even when several are selected.
            rowIndexSet.add(selectRows[0]);
            args.setRowIndexSet(rowIndexSet);
        }
        return args;
    }

}
