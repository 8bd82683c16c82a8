/*
 * Drives the inventory inspection scheme form. The datasource value ("A" or "B") decides the form
 * layout: for "A" the filter grid is bound to im_inv_realbalance, its columns are trimmed, and a
 * saved condition is restored from filterstring_tag. Under "A", firstinspectdate and
 * inspectnumstyle become required and splitreason gets configurable dimensions; under "B" they are
 * optional and splitreason has two fixed options. On save or submit, the grid condition is checked
 * and serialized back into filterstring_tag. After autoexec, the generated bill ids go into the
 * page cache under "targetIds" for confirmCallBack to read. F7 lookups on applyorg, quaorg and
 * materialsel are limited to permitted organizations.
 */
package kd.qmc.qcbd.formplugin.basedata.invinspectschem;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.qmc.qcbd.business.commonmodel.helper.invhelper.InventoryInspHelper;
import kd.qmc.qcbd.common.constant.invinspectschem.InvInspectSchemConst;
import kd.qmc.qcbd.common.util.ChangeDataUtil;
import kd.qmc.qcbd.common.util.OrgUnitUtil;

/**
 * 库存检验方案 表单插件
 */
public class InvInpsectSchemPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Key used to read each column's field name from the maps returned by
     * FilterGrid.getFilterColumns in resetFilterColumns.
     */
    private static final String FIELDNAME = "fieldName";
    /**
     * firstinspectdate value that makes setdate required, both at bind time in setSpecialDateMust
     * and on change in changeSetDate.
     */
    private static final String FIRST_SETDATE = "C";
    /**
     * Resource project name passed to every ResManager.loadKDString call here.
     */
    private static final String SYSTEM_TYPE = "qmc-qcbd-formplugin";
    /**
     * Callback id that ties the confirm dialog opened in afterDoOperation to the branch in
     * confirmCallBack.
     */
    private static final String SHOW_INSPECT_APPLAN = "showInspectApplan";

  /**

     * 新增数据事件
     * @param e 事件对象
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // When org already has a value, it is written back to org and copied into useorg, so both
        // start equal; when org is null, neither field is touched.
        Object org = getModel().getValue("org");
        if(null != org){
            // 默认库存组织
            getModel().setValue("org",org);
            // 默认使用组织
            getModel().setValue("useorg",org);
        }
    }

    /***
     * 数据绑定前事件
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IDataModel model = this.getModel();
        String dataSource = (String) model.getValue("datasource");
        // For source "A", the grid's entity is set before binding, so the columns that
        // afterBindData trims come from im_inv_realbalance.
        if("A".equals(dataSource)){
            setDefaultCustomFilter("im_inv_realbalance");
            return;
        }
    }

    /**
     * 数据绑定后事件
     * @param e 事件对象
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        FilterGrid filterGrid = this.getView().getControl("filtergridap");
        String dataSource = (String) model.getValue("datasource");
        // The order matters here: columns are trimmed first, then the saved condition from
        // filterstring_tag is put into the grid. Required flags and split options follow after
        // that.
        if("A".equals(dataSource)){
            resetFilterColumns(filterGrid);
            // 设置数据范围
            setFilter();
            // 设置日期字段必录
            setDateMust("A");
            // 首检日期为指定日期时检验日期必录
            setSpecialDateMust();
            // 设置维度下拉框选项
            setSplitReason("A");
            return;
        }
        // Source "B" only adjusts required flags and split options; the filter grid is left as it
        // is.
        if("B".equals(dataSource)){
            setDateMust("B");
            setSplitReason("B");
        }
    }

    /**
     * 操作前事件
     * @param args 事件对象
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The source is cast to AbstractOperate to read the key. Save and submit share one path,
        // so both run the same filter validation.
        String opKey = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (opKey) {
            case "save":
            case "submit":
                // 在前置事件中获取过滤器对象,处理数据范围字段值
                setCustomFilter(args);
                break;
            default:
                break;
        }
    }

    /***
     * 操作后事件
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = ((AbstractOperate) args.getSource()).getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // 实时生成库存检验单
        if ("autoexec".equals(opKey)&& operationResult.isSuccess()) {
            String message = operationResult.getMessage();
            // A non-empty message without '#' is treated as plain error text and shown as it is,
            // which stops the parsing below.
            if (StringUtils.isNotEmpty(message) && -1 == message.indexOf("#")) {
               this.getView().showErrorNotification(message);
               return;
            }
            // Example: message "[101,102]#x" gives targetIdsStr "[101,102]", a parsed list of size
            // 2, and a confirm dialog reporting 2 bills.
            String[] splitMessage = message.split("#");
            String targetIdsStr = splitMessage[0];
            List targetIds = (List) JSON.parse(targetIdsStr);
            // The raw JSON string is cached rather than the list, and confirmCallBack parses it
            // again later.
            this.getPageCache().put("targetIds",targetIdsStr);
            // 生成单据张数
            int totalCount = targetIds.size();
            if(totalCount > 0){
                ConfirmCallBackListener confirmCallBackListener =
                        new ConfirmCallBackListener(SHOW_INSPECT_APPLAN,this);
                this.getView()
                        .showConfirm(String.format(ResManager.loadKDString("已生成%s张库存请检单，请点击确认，跳转至库存请检单列表查看。",
                                "InvInpsectSchemPlugin_1",SYSTEM_TYPE, new Object[0]),totalCount),
                                MessageBoxOptions.OKCancel, confirmCallBackListener);
            }else {
                // An empty id list means no bill was generated: a tip is shown and the form is
                // refreshed instead of asking to jump.
                this.getView().showTipNotification(ResManager.loadKDString("生成库存请检单失败，请查看执行日志获取详细信息。",
                        "InvInpsectSchemPlugin_2",SYSTEM_TYPE, new Object[0]));
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * 注册监听事件
     * @param e 事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 申请组织
        BasedataEdit applyorg = this.getView().getControl("applyorg");
        // Each control is null-checked because the layout may lack it. All three fields share the
        // one beforeF7Select handler on this plugin.
        if (applyorg != null) {
            applyorg.addBeforeF7SelectListener(this);
        }
        // 检验组织
        BasedataEdit quaorg = this.getView().getControl("quaorg");
        if (quaorg != null) {
            quaorg.addBeforeF7SelectListener(this);
        }
        // 物料
        BasedataEdit material = this.getView().getControl("materialsel");
        if (material != null) {
            material.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 前置F7选择事件
     * @param beforeF7SelectEvent 事件对象
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The user, entity and app are read once and used for all three fields. A user with
        // all-org permission gets no extra filter on any of them.
        final String fieldName = beforeF7SelectEvent.getProperty().getName();
        long userId = UserServiceHelper.getCurrentUserId();
        String entityName = this.getView().getEntityId();
        String appId = this.getView().getFormShowParameter().getAppId();
        boolean allOrgPer = OrgUnitUtil.getHasAllOrgPer(userId, appId, entityName);
        ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // 过滤申请组织权限
        if ("applyorg".equals(fieldName)) {
            if (allOrgPer) {
                return;
            }
            // applyorg and quaorg get the same restriction: only organization ids returned by
            // OrgUnitUtil.getHasPerOrg for this user, app and entity.
            List<Long> orgList = this.filterApplyOrg(userId, entityName, appId);
            QFilter filter = new QFilter("id", "in", orgList);
            showPara.getListFilterParameter().setFilter(filter);
        // 过滤检验组织权限
        } else if ("quaorg".equals(fieldName)) {
            if (allOrgPer) {
                return;
            }
            List<Long> orgList = this.filterApplyOrg(userId, entityName, appId);
            QFilter filter = new QFilter("id", "in", orgList);
            showPara.getListFilterParameter().setFilter(filter);
        // 物料
        } else if ("materialsel".equals(fieldName)) {
            if (allOrgPer) {
                return;
            }
            List<Long> orgList = this.filterApplyOrg(userId, entityName, appId);
            // materialsel is filtered through the bd_material base-data filter built from the same
            // permitted org ids, rather than an id list.
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", orgList, true);
            showPara.getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * 属性值变化事件
     * @param e 事件对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Each ChangeData in the set is handled in turn, carrying its own row index for entry
        // fields.
        for (int i = 0; i < changeSet.length; i++) {
            ChangeData changeData = changeSet[i];
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            //当前单元格行号
            int rowIndex = changeData.getRowIndex();
            //判断新老值是否一致，一致则不改变，退出
            if (!ChangeDataUtil.valueCheck(newValue, oldValue)) {
                break;
            }
            // 数据源属性值修改
            if ("datasource".equals(fieldName)) {
                changeDatasource(newValue);
                // 物料首检日期改变
            } else if ("firstinspectdate".equals(fieldName)) {
                changeSetDate(newValue);
                // 修改分单依据，校验不可重复
            } else if("splitreason".equals(fieldName)){
                // The row index is passed only to number the warning; the duplicate check itself
                // scans every row of entryentity.
                handleDimensionChangeEvent(rowIndex);
                // 申请组织改变时带出检验组织
            } else if("applyorg".equals(fieldName)){
                // Clearing applyorg also clears quaorg. A new applyorg looks up a matching quaorg
                // through setQuaOrg.
                if(null == newValue){
                    this.getModel().setValue("quaorg",null);
                }else {
                    this.setQuaOrg(newValue);
                }
            }
        }
    }

    /**
     * 消息框回调结果
     * @param event 事件对象
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // The dialog is acted on only when both the callback id matches and the user answered Yes;
        // otherwise nothing opens.
        if(SHOW_INSPECT_APPLAN.equals(callBackId) && event.getResult().equals(MessageBoxResult.Yes)){
            // Reads the JSON id string that afterDoOperation cached, so this relies on that call
            // having run first in the same page.
            String targetIdStr = getPageCache().get("targetIds");
            List targetIds = (List)JSON.parse(targetIdStr);
            InventoryInspHelper.showInspectPlanList(this.getView(), targetIds);
        }
    }

    /**
     * 设置检验组织
     * @param newValue
     */
    private void setQuaOrg(Object newValue) {
        // newValue is cast to DynamicObject, which assumes applyorg hands back a base-data object.
        // Its id is the source org for the lookup.
        long orgId = ((DynamicObject) newValue).getLong("id");
        // Only the first returned organization is used. When the list is empty, quaorg keeps
        // whatever value it had before.
        List<Long> orgIds = OrgUnitServiceHelper.getAllToOrg("", "06", orgId, false);
        if(!orgIds.isEmpty()){
            this.getModel().setValue("quaorg", orgIds.get(0));
        }
    }

    /**
     * 修改分录分单依据，分单依据不可重复
     * @param rowIndex
     */
    private void handleDimensionChangeEvent(int rowIndex) {
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
        List<String> rowValueList = new ArrayList<>();
        // Rows are scanned in order and empty splitreason values are skipped. The first value seen
        // a second time triggers a tip, and the scan stops.
        Iterator<DynamicObject> rowIterator = entrys.iterator();
        while (rowIterator.hasNext()){
            DynamicObject entry = rowIterator.next();
            String rowValue = entry.getString("splitreason");
            if(StringUtils.isEmpty(rowValue)){
                continue;
            }
            if(rowValueList.contains(rowValue)){
                // The tip shows the changed row's 1-based number, not the position of the repeated
                // row. Example: rowIndex 2 is shown as row 3. The value itself is not reverted.
                rowIndex = ++rowIndex;
                this.getView().showTipNotification(String.format(ResManager
                        .loadKDString("分录第%s行，检验申请分单依据不可重复。",
                                "InvInpsectSchemPlugin_0", SYSTEM_TYPE,
                                new Object[0]), rowIndex)
                );
                break;
            }
            rowValueList.add(rowValue);
        }
    }

    /**
     * 修改物料首检日期和检验日期的必填性
     */
    private void setSpecialDateMust(){
        // Used at bind time, this only turns the setdate requirement on. An empty value, or any
        // value other than "C", leaves the flag as it was.
        String firstStr = (String) this.getModel().getValue("firstinspectdate");
        DateEdit setDate = getControl("setdate");
        if(StringUtils.isEmpty(firstStr)){
            return;
        }
        if(FIRST_SETDATE.equals(firstStr)){
            setDate.setMustInput(true);
        }
    }

    /***
     * 首检日期改变
     * @param newValue 改变后的值
     */
    private void changeSetDate(Object newValue) {
        // Unlike setSpecialDateMust, this sets the requirement both ways, so switching away from
        // "C" makes setdate optional again.
        DateEdit setDate = getControl("setdate");
        if(FIRST_SETDATE.equals(newValue)){
            setDate.setMustInput(true);
        }else{
            setDate.setMustInput(false);
        }
    }

    /**
     * 根据数据源设置拆单字段下拉选项
     * @param type 数据源
     */
    private void setSplitReason(String type) {
        // The options replace the whole combo list. A type other than "A" or "B" leaves the combo
        // untouched.
        ComboEdit comboEdit = getControl("splitreason");
        List<ComboItem> data = new ArrayList<>(10);
        // 数据源B，选项固定
        if("B".equals(type)){
            InvInspectSchemConst schemConst = new InvInspectSchemConst();
            data.add(new ComboItem(new LocaleString(schemConst.getQuaorgSplit()),"quaorg"));
            data.add(new ComboItem(new LocaleString(schemConst.getMaterialSplit()),"material"));
            comboEdit.setComboItems(data);
            return;
        }
        // 实时库存数据,业务维度可配置
        if("A".equals(type)){
            InvInspectSchemConst schemConst = new InvInspectSchemConst();
            Map<String, LocaleString> dymaccModelDimensionMapExcludeqty =
                    schemConst.getDymaccModelDimensionMapExcludeQty();
            // Each dimension from getDymaccModelDimensionMapExcludeQty becomes an option keyed by
            // its map key, except "biztime". A quaorg option is then added at the end.
            for (Map.Entry<String, LocaleString> entry:dymaccModelDimensionMapExcludeqty.entrySet()) {
                if("biztime".equals(entry.getKey())){
                    continue;
                }
                data.add(new ComboItem(entry.getValue(),entry.getKey()));
            }
            data.add(new ComboItem(new LocaleString(schemConst.getQuaorgSplit()),"quaorg"));
            comboEdit.setComboItems(data);
        }
    }

    /**
     * 过滤组织权限
     * @param userId 用户id
     * @param entityName 实体编号
     * @param appId 应用id
     * @return 有权限的组织id
     * */
    private  List<Long> filterApplyOrg(long userId, String entityName, String appId) {
        // Shared by all three F7 branches, so changing the permission source here changes the
        // filter for each field.
        return OrgUnitUtil.getHasPerOrg(userId, appId, entityName);
    }

    /**
     * 数据源属性值改变
     * @param newValue 新值
     */
    private void changeDatasource(Object newValue){
        FilterGrid filterGrid = this.getView().getControl("filtergridap");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition condition = filterGridState.getFilterCondition();
        // The grid's filter rows are cleared for any datasource change, even a value other than
        // "A" or "B". That value gets no other handling.
        List<SimpleFilterRow> listFilter = condition.getFilterRow();
        listFilter.clear();
        condition.setFilterRow(listFilter);
        filterGrid.SetValue(condition);
        // The entry rows are deleted on every switch because the split options differ between "A"
        // and "B", so old values may not match the new list.
        if("B".equals(newValue)){
            // 清空分录数据
            clearSplitEntry();
            // 设置拆单字段默认选项
            setSplitReason("B");
            // 设置日期字段必录性
            setDateMust("B");
        }else if("A".equals(newValue)){
            // 设置默认过滤条件范围列表
            setDefaultCustomFilter("im_inv_realbalance");
            this.getView().updateView("filtergridap");
            // 重置过滤条件范围
            resetFilterColumns(filterGrid);
            // 清空分录数据
            clearSplitEntry();
            // 设置拆单字段默认选项
            setSplitReason("A");
            // 设置日期字段必录性
            setDateMust("A");
        }
    }

    /**
     * 清空拆单字段
     */
    private void clearSplitEntry() {
        // Deletes every row of entryentity, not only the splitreason values.
        this.getModel().deleteEntryData("entryentity");
    }

    /**
     * 数据源A时首检日期和检验数量方式必录，数据源B时非必录
     * @param type 数据源
     */
    private void setDateMust(String type) {
        ComboEdit dateEdit = getControl("firstinspectdate");
        ComboEdit inspectnumstyle = getControl("inspectnumstyle");
        // "A" makes both combos required and "B" makes both optional; any other type changes
        // neither flag.
        if("A".equals(type)){
            dateEdit.setMustInput(true);
            inspectnumstyle.setMustInput(true);
            return;
        }
        if("B".equals(type)){
            dateEdit.setMustInput(false);
            inspectnumstyle.setMustInput(false);
        }
    }

    /***
     * 将过滤器对象转换为json字符串保存
     * @param args
     */
    private void setCustomFilter(BeforeDoOperationEventArgs args) {
        FilterGrid filterGrid = this.getView().getControl("filtergridap");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        // The rows are read from the grid's live state, so the check covers what the user
        // currently sees, not the stored filterstring_tag.
        List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
        // 无数据范围
        if(filterRows.isEmpty()){
            // With no rows, filterstring_tag is set to null, so setFilter restores nothing on the
            // next bind.
            this.getModel().getDataEntity().set("filterstring_tag", null);
        }else {
            // 不支持以下比较类型
            for (SimpleFilterRow filterRow:filterRows) {
                // Any compare type id containing "-" is rejected; per the message these are the
                // field-to-field comparisons. The operation is cancelled and filterstring_tag
                // keeps its earlier value.
                int index = filterRow.getCompareType().indexOf("-");
                if(-1 != index){
                    getView().showErrorNotification(ResManager
                            .loadKDString("请重新设置数据范围，不支持字段等于、字段不等于、字段大于、字段大于等于。",
                            "InvInpsectSchemPlugin_3",SYSTEM_TYPE, new Object[0])
                    );
                    args.setCancel(true);
                    return;
                }
                String compareType = filterRow.getCompareType();
                // The four current-user department compare types are also rejected with a cancel.
                // The check stops at the first bad row.
                if(CompareTypeEnum.CURRENTUSERDEPT.getId().equals(compareType) ||
                        CompareTypeEnum.CURRENTUSERDEPTS.getId().equals(compareType) ||
                        CompareTypeEnum.CURRENTUSERINCHARGEDEPT.getId().equals(compareType) ||
                        CompareTypeEnum.CURRENTUSERINCHARGEDEPTS.getId().equals(compareType)){
                    getView().showErrorNotification(ResManager
                            .loadKDString("数据范围的条件字段值不支持：我负责的部门、我负责的部门以及下级、我的部门、我的部门以及下级。",
                            "InvInpsectSchemPlugin_4",SYSTEM_TYPE, new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            // Only when every row passes is the whole FilterCondition serialized to JSON.
            // setFilter later turns that same JSON back into a condition.
            String filterString = SerializationUtils.toJsonString(filterCondition);
            this.getModel().getDataEntity().set("filterstring_tag", filterString);
        }
    }

    /**
     * 设置过滤条件选择字段
     */
    private void setDefaultCustomFilter(String type) {
        FilterGrid filterGrid = this.getView().getControl("filtergridap");
        // The grid is null-checked so a layout without filtergridap is simply skipped.
        if(null != filterGrid){
            filterGrid.setEntityNumber(type);
        }
    }

   /**
     * 重置过滤条件
     */
    private void resetFilterColumns(FilterGrid filterGrid) {
        // A new list is built from the grid's current columns, so calling this twice does no harm
        // and the grid is refreshed afterwards.
        List<Map<String,Object>> filterColumns = filterGrid.getFilterColumns();
        List<Map<String,Object>> resetFilterColumns = new ArrayList<>(filterColumns.size());
        Iterator<Map<String,Object>> columnIterator = filterColumns.iterator();
        // 过滤库存实时库存分录行参数
        while (columnIterator.hasNext()){
            Map<String,Object> filterColumn = columnIterator.next();
             String fieldName = (String) filterColumn.get(FIELDNAME);
            // Names containing "qty" or "unit" anywhere are dropped, along with the listed exact
            // names. Example: "baseqty" and "baseunit" are removed, while "lot.number" is removed
            // only by exact match.
            if(!fieldName.contains("qty") &&
                    !fieldName.contains("unit") &&
                        !"lot.number".equals(fieldName) &&
                            !"materialname".equals(fieldName) &&
                                !"warehouse.isopenlocation".equals(fieldName) &&
                                    !"updatetime".equals(fieldName) &&
                                        !"keycol".equals(fieldName) &&
                                            !"configuredcode.name".equals(fieldName) &&
                                                !"auxpty".equals(fieldName)){
                resetFilterColumns.add(filterColumn);
            }
        }
        filterGrid.setFilterColumns(resetFilterColumns);
        this.getView().updateView("filtergridap");
    }

    /***
     * 设置数据范围字段值
     */
    private void setFilter(){
        // Only a non-empty stored string is turned back into a condition and put into the grid;
        // otherwise the grid keeps its current condition.
        String billfilterstr = (String) this.getModel().getDataEntity().get("filterstring_tag");
        if(StringUtils.isNotEmpty(billfilterstr)){
            FilterCondition filterCondition = SerializationUtils.fromJsonString(
                    billfilterstr, FilterCondition.class);
            FilterGrid filterGrid = this.getView().getControl("filtergridap");
            filterGrid.SetValue(filterCondition);
        }
    }
}
