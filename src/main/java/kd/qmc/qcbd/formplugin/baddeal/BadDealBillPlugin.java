/*
 * Runs the form-side behaviour of a bill whose material entry grid holds rows with material, unit,
 * defect quantity and handling mode. The framework calls initialize, which registers this plugin
 * for grid binding and for F7 selection on the new handling-mode field. F7 lookups are filtered by
 * org, material and bill/business type. Field changes re-run inspection-program matching and
 * update linked fields. The split-row and draw operations are checked before they run. Binding,
 * copying and business-type confirmation reset or lock parts of the form; binding also runs
 * matching and locks the transaction type for rows drawn from inspection bills.
 */
package kd.qmc.qcbd.formplugin.baddeal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.qmc.qcbd.business.commonmodel.helper.BizTypeHelper;
import kd.qmc.qcbd.business.commonmodel.helper.LotNumberHelper;
import kd.qmc.qcbd.business.commonmodel.helper.basedata.TransacTypeHelper;
import kd.qmc.qcbd.business.commonmodel.helper.control.CommonViewControlHelper;
import kd.qmc.qcbd.business.commonmodel.inspectpro.InspectDealArgs;
import kd.qmc.qcbd.business.commonmodel.inspectpro.InspectProDimenHelper;
import kd.qmc.qcbd.business.commonmodel.inspectpro.InspectProGlobalCache;
import kd.qmc.qcbd.business.commonmodel.inspectpro.InspectProMatchHelper;
import kd.qmc.qcbd.business.commonmodel.inspectpro.voluation.InspproVoluationKeyModel;
import kd.qmc.qcbd.business.commonmodel.inspectpro.voluation.impl.InspectProVoluationBadDeal;
import kd.qmc.qcbd.common.constant.BadDealBillConst;
import kd.qmc.qcbd.common.util.ControlUtil;
import kd.qmc.qcbd.common.util.DeptSetUtil;
import kd.qmc.qcbd.common.util.DynamicObjDataUtil;
import kd.qmc.qcbd.common.util.DynamicObjPropUtil;
import kd.qmc.qcbd.common.util.MainEntityTypeUtil;
import kd.qmc.qcbd.common.util.UserUtil;
import kd.qmc.qcbd.formplugin.common.InSpecBillCommon;

public class BadDealBillPlugin extends InSpecBillCommon implements EntryGridBindDataListener {
    /**
     * Static map shared by every form instance, filled once in the static block; propertyChanged
     * passes it to setIgnorePro for each changed value.
     */
    private static final Map<String, Integer> mIngoreFields = new HashMap<>(16);

    static {
        mIngoreFields.put("materielid_id", -1);
    }

    @Override
    public void initialize(){
        super.initialize();
        // Registering here routes grid binding to entryGridBindData. The null checks let a layout
        // without the grid or the field skip registration.
        EntryGrid entryGrid = this.getView().getControl("materialentry");
        if (entryGrid != null){
            entryGrid.addDataBindListener(this);
        }
        BasedataEdit newHand = this.getView().getControl("newhandmode");
        if (null != newHand){
            newHand.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String sourceID = event.getProperty().getName();
        IDataModel model = this.getModel();
        switch (sourceID){
            case "inspedepartment":
                //处置部门过滤
                checkOrg(event);
                break;
            case "inspector":
                //检验员过滤
                DynamicObject org = (DynamicObject) model.getValue("org");
                // Restricts the inspector list to users of the bill's quality org, looked up by
                // the org primary key.
                QFilter orgUserFilter = UserUtil.getQualityOrgUserByOrgid((Long) org.getPkValue());
                event.addCustomQFilter(orgUserFilter);
                break;
            case "unit":
                //根据物料去过滤单位
                int rowIndex = event.getRow();
                DynamicObject material = (DynamicObject) model.getValue("materielid", rowIndex);
                ControlUtil.unitCheck(event,this.getView(),material);
                break;
            case "newhandmode":
                // This case falls through into the empty default, so nothing runs after the filter
                // is applied.
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                //根据当前单据单据类型过滤新的处理方式
                filterNewHandmode(model, showParameter);
            default:
        }
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object materialEntry = model.getValue("materialentry");
        if (null != materialEntry){
            DynamicObjectCollection materialEntrys = (DynamicObjectCollection) materialEntry;
            // A row counts as drawn when srcordernum is non-null and not empty as text. One such
            // row locks biztype and org; otherwise both stay editable.
            boolean isDraw = materialEntrys.
                    stream().anyMatch(x -> null != x.get("srcordernum") && StringUtils.isNotEmpty(String.valueOf(x.get("srcordernum"))));
            if(isDraw){
                view.setEnable(Boolean.FALSE,"biztype", "org");
            } else {
                view.setEnable(Boolean.TRUE,"biztype", "org");
            }
        }
        //单据维度可录入
        BizTypeHelper.qrouteDeal(this.getView());
        //单据交易类型处理
        transacTypeDeal();
        // The dirty flag is cleared only for bills read from the database outside the
        // conversion-result view. A loaded bill is then not reported as modified by the matching
        // and enabling done above.
        boolean isFromDb = isFromDB(getModel(), "materialentry");
        //数据来自数据库且非转换结果界面时，取消数据更新标识
        if (isFromDb && !isBotpConvertresultView()) {
            model.setDataChanged(false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        //按单据粒度缓存，以便使用
        InspectProGlobalCache inspectProGlobalCache = new InspectProGlobalCache();
        for (ChangeData changeData : valueSet) {
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            int rowIndex = changeData.getRowIndex();
            setIgnorePro(propName, changeData, mIngoreFields);
            //不是业务类型变化并且是检验方案相关维度，重新匹配检验方案
            if (InspectProDimenHelper.getBillFieldByType(this.getModel().getDataEntityType().getName(), getModel().getDataEntity().getDynamicObject("transactype")).contains(propName)
                && !StringUtils.equals("biztype", propName)) {
                matchInspectPro(inspectProGlobalCache, true, new InspectDealArgs());
            }
            switch (propName) {
                case "biztype":
                    //单据大类改变
                    BizTypeHelper.biztypeChange(oldValue, this);
                    break;
                case "materielid":
                    //物料改变重置不良数量
                    this.getModel().setValue("unqualiqty", null, rowIndex);
                    changeMaterialEvent((DynamicObject) newValue, rowIndex);
                    break;
                case "newhandmode":
                    //新的处理方式联动处置方式
                    newHandModeChange(newValue, rowIndex);
                    break;
                case "transactype":
                    //交易类型改变
                    transacTypeChange((DynamicObject) oldValue, (DynamicObject) newValue);
                    break;
                case "responorg":
                    //责任组织改变联动责任部门
                    DeptSetUtil.changeBizOrg(this.getModel(), newValue, "respondepart", rowIndex);
                    break;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Setting cancel on the args stops the operation. For the draw operation each missing
        // header value stops it with its own tip.
        switch (operateKey) {
            case "entryrowsplitop" :
                //分录拆行
                splitLineEntry(args);
                break;
            case "draw":
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择质检组织。", "BadDealBillPlugin_0", "qmc-qcbd-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                DynamicObject biztype = (DynamicObject) this.getModel().getValue("biztype");
                if (biztype == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择业务类型。", "BadDealBillPlugin_1", "qmc-qcbd-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                //先删除可能存在的空行
                ControlUtil.deleteEmptyRows(this.getModel(), "materialentry", "materielid");
                break;

            default:
        }
    }

    @Override
    public void callBiztypeChange(MessageBoxResult result) {
        super.callBiztypeChange(result);
        IDataModel model = this.getModel();
        switch (result) {
            case Yes:
                DynamicObjectCollection matEntrys = model.getEntryEntity("materialentry");
                // Deleting from the last index down keeps the remaining indexes valid while rows
                // are removed.
                for (int i = matEntrys.size() - 1; i >=0 ; i--) {
                    // 选择是，清空分录
                    model.deleteEntryRow("materialentry", i);
                }

                // After the grid is emptied, one new blank row is added through the newentry
                // operation.
                getView().invokeOperation("newentry");
                //单据维度可录入
                BizTypeHelper.qrouteDeal(this.getView());
                //初始化交易类型
                initTransacType();
                break;
            case Cancel:
                // 选择取消，恢复原业务类型
                model.beginInit();
                model.setValue("biztype", this.getPageCache().get("biztypetmp"));
                model.endInit();
                model.updateCache();
                this.getView().updateView("biztype");
                break;
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object src = e.getSource();
        // Only field edits are checked. For unqualiqty and handmethed the postback is cancelled
        // when ControlUtil.dataChangePermit refuses it, so the new value never reaches the model.
        if (src instanceof FieldEdit){
            FieldEdit fieldEdit = (FieldEdit) src;
            String fieldKey = fieldEdit.getFieldKey();
            switch (fieldKey){
                case "unqualiqty":
                case "handmethed":
                    //数据校验，不满足条件，不允许变化
                    boolean permit = ControlUtil.dataChangePermit(model, view, fieldEdit, e.getRowIndex());
                    e.setCancel(!permit);
                default:
            }
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        IDataModel model = this.getModel();
        // Lot-number binding runs only while billstatus equals "A", compared without regard to
        // case; the comment below names this the temporary-save status.
        String billStatusStr = DynamicObjDataUtil.getDataModelStringData(model, "billstatus");
        //暂存状态下处理批号绑定
        if(StringUtils.equalsIgnoreCase(billStatusStr, "A")){
            LotNumberHelper.lotnumberEntryGridBind(this.getModel(), this.getView(), e, "materialentry", "materielid");
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        // 复制后清空无物料配置行的物料与单位
        IDataModel model = this.getModel();
        // The row count is read once; setValue does not add or remove rows, so the indexes stay
        // valid. Only rows whose materialcfg is null lose material, unit and base unit.
        int size = model.getEntryEntity("materialentry").size();
        for (int i = 0; i < size; i++) {
            if(null == model.getValue("materialcfg", i)){
                model.setValue("materielid", null, i);
                model.setValue("unit", null, i);
                model.setValue("baseunit", null, i);
            }
        }
    }

    /**
     * 校验检验组织
     */
    private Boolean checkOrg(BeforeF7SelectEvent event) {
        // Without an org the F7 is cancelled with a tip. Otherwise the list is restricted to orgs
        // related to that single org id, and TRUE is returned.
        if (null == getModel().getValue("org")) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择质检组织。", "BadDealBillPlugin_0", "qmc-qcbd-formplugin", new Object[0]));
            event.setCancel(true);
            return Boolean.FALSE;
        }
        List<Long> orgIds = new ArrayList<>(1);
        orgIds.add(DynamicObjDataUtil.getDynamicObjectPK(DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "org")));
        CommonViewControlHelper.beforeRelationOrgF7(event,orgIds);
        return Boolean.TRUE;
    }


    /**
     * 下推匹配检验方案
     */
    private void matchInspectProAfterDraw() {
        // drawNow serves both as the matching flag and as the draw flag carried in args. So row 0
        // is queued only when isFirstDrawByDyo reports a first draw.
        InspectDealArgs args = new InspectDealArgs();
        Boolean drawNow = DynamicObjPropUtil.isFirstDrawByDyo(getModel().getDataEntity(true));
        args.setDrawNow(drawNow);
        //按单据设置缓存，避免入参中引用
        matchInspectPro(new InspectProGlobalCache(), drawNow, args);
    }

    /**
     * 匹配检验方案
     */
    private void matchInspectPro(InspectProGlobalCache inspectProGlobalCache, boolean matchFlag, InspectDealArgs args) {
        // Fills the args with bill data, view, valuation factory and field keys, then hands them
        // to the matcher. With matchFlag true and, for example, three rows, the row set is {0}.
        // With matchFlag false or an empty grid no row is added here.
        args.setBillData(getModel().getDataEntity(true));
        args.setView(getView());
        args.setFactory(new InspectProVoluationBadDeal());
        InspproVoluationKeyModel voluationKeyModel = args.getVoluationKeyModel();
        //分录标识
        voluationKeyModel.setEntryKey("materialentry");
        voluationKeyModel.setInspectDeptKey("inspedepartment");
        voluationKeyModel.setInspectUserKey("inspector");
        //需要匹配根据行列表，先赋值当前
        if (matchFlag && getModel().getEntryRowCount("materialentry") > 0 ) {
            args.getRowIndexSet().add(0);
        }
        //检验方案匹配器
        InspectProMatchHelper.inspectProDeal(args, inspectProGlobalCache);
    }

    /**--------------------------------不良品处置单业务按钮处理--------------------------------**/

    /**
     * 分录拆行校验
     */
    private void splitLineEntry(BeforeDoOperationEventArgs args){
        // Runs two checks in order, and an empty message means both passed. Selecting rows 1 and 3
        // fails the first check. Selecting only row 2 with a quantity of 0 or null fails the
        // second. On failure the operation is cancelled and the message is shown.
        EntryGrid grid = this.getControl("materialentry");
        IFormView view = getView();
        int[] selectRows = grid.getSelectRows();
        String errMessage = validSplitLineEntry(selectRows);

        if(errMessage.length() <= 0) {
            DynamicObjectCollection entryObjs = getModel().getEntryEntity("materialentry");
            // The row-count check has passed at this point, so selectRows holds exactly one index.
            int curIndex = selectRows[0];
            DynamicObject entryObj = entryObjs.get(curIndex);
            // 校验2 ： 选中行的不良数量必须大于0
            BigDecimal unqualiqty = entryObj.getBigDecimal("unqualiqty");
            if (unqualiqty == null || unqualiqty.compareTo(BigDecimal.ZERO) <= 0) {
                errMessage = ResManager.loadKDString("选中行的数量必须大于0。", "BadDealBillPlugin_2", "qmc-qcbd-formplugin", new Object[0]);
            }
        }

        // 出错处理
        if(errMessage.length() > 0) {
            args.setCancel(true);
            view.showTipNotification(errMessage);
        }
    }

    /**
     * 校验分录拆行业务
     */
    private String validSplitLineEntry(int[] selectRows) {
        // An empty string is returned when exactly one row is selected; 0 or 2+ selected rows
        // return the message.
        String errMessage = "";
        // 校验1 ：没有选定一行进行拆行
        if (selectRows.length != 1){
            errMessage = ResManager.loadKDString("请选择一行分录进行拆行操作。", "BadDealBillPlugin_3", "qmc-qcbd-formplugin", new Object[0]);
        }
        return errMessage;
    }

    /**
     * 新的处理方式过滤
     */
    private void filterNewHandmode(IDataModel model, ListShowParameter showParameter) {
        //获取单据类型
        DynamicObject billTypeObj = model.getDataEntity().getDynamicObject("billtype");
        if(null == billTypeObj){
            return;
        }
        Long billType = billTypeObj.getLong("id");
        QFilter filter = new QFilter("entryentity.modebilltype","=", billType);
        filter.and("entryentity.isshow", "=", "1");
        showParameter.getListFilterParameter().setFilter(qcasSpecialDeal(filter, model, billType));
    }
    /**
     * 按单据类型与业务类型排除不适用的处理方式
     */
    private QFilter qcasSpecialDeal(QFilter filter, IDataModel model, Long billType){
        //业务类型
        DynamicObject bizType = model.getDataEntity().getDynamicObject("biztype");
        if(null == bizType){
            return filter;
        }
        Long bizTypeId = bizType.getLong("id");

        if (BadDealBillConst.QCASSALEBAD.equals(billType)){
            if (BadDealBillConst.SENDINSP.equals(bizTypeId)){
                //送检：排除收货
                filter.and("id", "!=",BadDealBillConst.RECEIVE);
            }
            if (BadDealBillConst.BACKINSP.equals(bizTypeId)){
                //退检：排除放行
                filter.and("id", "!=",BadDealBillConst.RELEASE);
            }
        }

        if (BadDealBillConst.QCPPMCBAD.equals(billType)){
            // This test and the GONGXU/GXSJ/WANGONG test below are separate ifs, so both are
            // checked for the same business type.
            if (BadDealBillConst.QCPPBACK.equals(bizTypeId) || BadDealBillConst.QCPPXUNJIAN.equals(bizTypeId)){
                //退料、巡检：排除料废、工废
                filter.and("id","!=",BadDealBillConst.LIAOFEI);
                filter.and("id","!=",BadDealBillConst.GONGFEI);
            }

            if (BadDealBillConst.GONGXU.equals(bizTypeId) || BadDealBillConst.GXSJ.equals(bizTypeId)){
                //工序相关业务：排除报废、返修
                filter.and("id","!=",BadDealBillConst.BFEI);
                filter.and("id","!=",BadDealBillConst.FANXIU);
            } else if (BadDealBillConst.WANGONG.equals(bizTypeId)){
                //完工：排除报废
                filter.and("id", "!=",BadDealBillConst.BFEI);
            }
        }
        return  filter;
    }

    /**
     * 新的处理方式变化
     */
    private void newHandModeChange(Object newValue, int rowIndex) {
        // Clearing the new mode clears handmethed. Otherwise handmethed on the same row takes the
        // mode's oldbaddealstyle string.
        IDataModel model = this.getModel();
        if(null == newValue){
            model.setValue("handmethed", null, rowIndex);
        } else {
            DynamicObject newHandMode = (DynamicObject) newValue;
            String oldBadDeal = newHandMode.getString("oldbaddealstyle");
            model.setValue("handmethed",oldBadDeal,rowIndex);
        }
    }

    /**
     * 交易类型改变
     */
    private void transacTypeChange(DynamicObject oldValue, DynamicObject newValue) {
        // Row 0 is queued only when the helper reports that the old and new transaction types
        // differ in their matching dimensions; otherwise matching runs with no row queued here.
        boolean matchFlag = TransacTypeHelper.isChangeDimenOfTransacType(oldValue, newValue);
        matchInspectPro(new InspectProGlobalCache(), matchFlag, new InspectDealArgs());
    }

    /**
     * 交易类型处理
     * 1.下推匹配
     * 2.来源为检验单时锁定交易类型
     */
    private void transacTypeDeal(){
        // Matching runs first. Then the transaction type is locked as soon as any row's
        // srcbillentity is qcp_inspecpbill or an entity inheriting from it. The loop stops at the
        // first such row.
        matchInspectProAfterDraw();
        //检验单及其继承单据
        List<String> inspectBillEntityNames = MainEntityTypeUtil.getInheritChildNumberLst(
                new String[] {"qcp_inspecpbill"});
        for (DynamicObject entry : getModel().getEntryEntity("materialentry")) {
            if (inspectBillEntityNames.contains(entry.getString("srcbillentity"))) {
                getView().setEnable(Boolean.FALSE, new String[] {"transactype"});
                break;
            }
        }
    }
}
