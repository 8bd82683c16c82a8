/*
 * Form plugin shared by inspection bill forms. It narrows base data lookups, reacts to field edits
 * on the header and entry rows, fills in a default transaction type on new bills, and checks after
 * save or submit that no other stored bill shares the same bill number and org. registerListener
 * attaches beforeF7Select to the lookup fields, which filters or cancels each list before it
 * opens. propertyChanged handles each changed value through private helpers that copy quality
 * route operation data, clear dependent fields or revert a location that does not fit. Subclasses
 * hook in through callBiztypeChange, which runs after a bill type change and again from the
 * "biztypeChange" confirm callback.
 */
package kd.qmc.qcbd.formplugin.common;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FieldTip;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.qmc.qcbd.business.commonmodel.helper.BillTypeHelper;
import kd.qmc.qcbd.business.commonmodel.helper.BizTypeHelper;
import kd.qmc.qcbd.business.commonmodel.helper.LotNumberHelper;
import kd.qmc.qcbd.business.commonmodel.helper.basedata.TransacTypeHelper;
import kd.qmc.qcbd.common.util.BizChangeWinUtil;
import kd.qmc.qcbd.common.util.DynamicObjDataUtil;

/**
 * @Description:质检单单据界面公共类
 */
public class InSpecBillCommon extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Field keys shared by listener registration and the switch statements. Both materielid and
     * materialid are handled because materialcfgChange writes to materialid when that control
     * exists and to materielid otherwise.
     */
    private static final String INSPECTOR = "inspector";
    private static final String INSPECTORID = "inspectorid";
    private static final String BILLTYPE = "billtype";
    private static final String BIZTYPE = "biztype";
    private static final String MATERIALCFG = "materialcfg";
    private static final String MATERIELID = "materielid";
    private static final String MATERIALID = "materialid";
    private static final String UNIT = "unit";
    private static final String BILLNO = "billno";
    private static final String ORG = "org";
    private static final String INSPEDEPARTMENT = "inspedepartment";
    private static final String QROUTE = "qroute";
    private static final String TRANSACTYPE = "transactype";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册F7选择监听
        this.addF7Listener(this, BIZTYPE, UNIT, ORG,INSPECTORID,INSPECTOR, INSPEDEPARTMENT,MATERIALID,MATERIELID,MATERIALCFG,TRANSACTYPE);
        // 货位
        BasedataEdit location = this.getView().getControl("location");
        if (location != null) {
            location.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Attaches the listener only to controls the form actually has, so a key missing on a given
     * bill form is skipped silently and one key list can serve forms that lack some of these
     * fields.
     */
    private void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        for (String fieldName : f7Name) {
            BasedataEdit f7Control = this.getView().getControl(fieldName);
            if (null != f7Control) {
                f7Control.addBeforeF7SelectListener(form);
            }
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs the same bill type linkage that a bill type edit triggers in propertyChanged, so a
        // new bill starts in the state its bill type implies.
        BillTypeHelper.billTypeChange(this.getView());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 是否从数据库取
        boolean isFromDb = dataEntity.getDataEntityState().getFromDatabase();
        // 在单据对象发生变化后，页面初始化时，为true
        boolean pushChanged = dataEntity.getDataEntityState().isPushChanged();
        // 非数据库加载且非变更推送时，事务类型为空则设置默认事务类型，并忽略其触发的联动
        if (!isFromDb && !pushChanged && Objects.isNull(this.getModel().getValue(TRANSACTYPE))) {
            // 设置事务类型
            this.initTransacType();
            // The key is the field name plus "_id", the same form setIgnorePro tests for, so the
            // default written by initTransacType is registered with BizChangeWinUtil as a head
            // field to ignore.
            Map<String, Integer> ingoreFields = new HashMap<>(1);
            ingoreFields.put(TRANSACTYPE + "_id", -1);
            BizChangeWinUtil.setIngoreHeadFields(this.getModel(), ingoreFields);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // The switch key is the property name. Unit, inspector, inspectorid, inspedepartment,
        // materialid and materielid are registered but have no case here, so this method adds no
        // filter to their lists.
        String sourceId = event.getProperty().getName();
        IDataModel model = this.getModel();
        // The cast assumes every registered field opens a list-type lookup; filters added to this
        // parameter apply before the list is shown.
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        switch (sourceId) {
            case BIZTYPE:
                BizTypeHelper.selectBizType(model, this.getView(), showParameter);
                break;
            case ORG:
                // Opening the org lookup clears field tips on the page, so the error tips that
                // saveUniqueCheck puts on org and billno go away once the user starts correcting
                // the org.
                this.changeBillnoEvent();
                break;
            case MATERIALCFG:
                this.selectMaterial(model, showParameter);
                break;
            case "location":
                // The entry row of the clicked location cell, needed to read that same row's
                // warehouse.
                int rowIndex = event.getRow();
                this.beforeLocation(event, showParameter, model, rowIndex);
                break;
            case TRANSACTYPE:
                this.beforeTransactypeF7(event, showParameter);
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // 得到值的集合
        ChangeData[] valueSet = e.getChangeSet();
        // One change event can carry several ChangeData entries, one per changed row, so each
        // value is handled with its own row index.
        for (ChangeData changeData : valueSet) {
            // 变化后的新值
            Object newValue = changeData.getNewValue();
            // 变化前的旧值
            Object oldValue = changeData.getOldValue();
            // 被修改行的索引值，非分录时为-1
            int rowIndex = changeData.getRowIndex();
            switch (name) {
                case BILLTYPE:
                    // 单据类型触发的业务类型联动
                    BillTypeHelper.billTypeChange(this.getView());
                    // A bill type change passes Yes directly, so the subclass applies the business
                    // type linkage without asking. The confirm callback reaches the same hook with
                    // the user's actual answer.
                    this.callBiztypeChange(MessageBoxResult.Yes);
                    break;
                case MATERIELID:
                case MATERIALID:
                    // Checks whether the row's quality route still fits the new material and
                    // clears it if it does not.
                    this.matChangeDealRoute(newValue, rowIndex);
                    break;
                case BILLNO:
                case ORG:
                    this.changeBillnoEvent();
                    break;
                case "location":
                    // A location that is not in the row warehouse's location list is set back to
                    // the old value, while clearing the location is always accepted. Because
                    // locationCheck returns false when the row has no warehouse, any non-null
                    // location is reverted in that case.
                    if(!this.locationCheck(newValue,rowIndex) && newValue != null){
                        this.getModel().setValue("location",oldValue,rowIndex);
                    }
                    break;
                case "warehouse":
                    // The old location belonged to the previous warehouse's list, so changing the
                    // warehouse empties the location on the same row.
                    this.getModel().setValue("location", null, rowIndex);
                    break;
                case MATERIALCFG:
                    this.materialcfgChange(newValue, rowIndex);
                    break;
                case QROUTE:
                    this.qrouteChange((DynamicObject) newValue,rowIndex);
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // This runs after the save or submit has executed, so the uniqueness check only shows tips
        // and does not stop the operation itself.
        if ("save".equals(formOperate.getOperateKey()) || "submit".equals(formOperate.getOperateKey())) {
            this.saveUniqueCheck();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case "biztypeChange":
                this.callBiztypeChange(e.getResult());
                break;
            default:
                break;
        }

    }

    /**
     * The base class does nothing here. The result is Yes when the call comes from a bill type
     * change, or the button the user pressed in a "biztypeChange" message box.
     */
    protected void callBiztypeChange(MessageBoxResult result) {
        //具体回调逻辑在子类实现
    }

    /**
     * Without an org, it puts an error tip on org and stops. Otherwise it queries this entity's
     * stored bills that have the same billno and org. The first match with a different id puts
     * "already exists" tips on both fields and ends the loop.
     */
    private void saveUniqueCheck() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String billNo = DynamicObjDataUtil.getDataModelStringData(model, BILLNO);
        DynamicObject org = DynamicObjDataUtil.getDataModelDynamicObjectData(model, ORG);
        if (null == org) {
            FieldTip orgTip = new FieldTip(FieldTip.FieldTipsLevel.Error, FieldTip.FieldTipsTypes.others,
                    ORG, ResManager.loadKDString("值不能为空", "InSpecBillCommon_2", "qmc-qcbd-formplugin"));
            view.showFieldTip(orgTip);
            return;
        }
        // After saving, this is the bill's own stored id, so its own row is skipped. Example:
        // saving bill 100 with number A under org 5 returns ids 100 and 207; 207 differs, so both
        // tips appear.
        long id = (Long) model.getDataEntity().get("id");
        QFilter[] sameNumberFilter = new QFilter(BILLNO, "=", billNo).and(ORG, "=", org.getPkValue()).toArray();
        DynamicObjectCollection query = QueryServiceHelper.query(view.getEntityId(), "id", sameNumberFilter);
        for (DynamicObject dynamicObject : query) {
            if (dynamicObject.getLong("id") != id) {
                FieldTip billnoTip = new FieldTip(FieldTip.FieldTipsLevel.Error, FieldTip.FieldTipsTypes.others,
                        BILLNO, ResManager.loadKDString("数据已存在", "InSpecBillCommon_3", "qmc-qcbd-formplugin"));
                FieldTip orgTip = new FieldTip(FieldTip.FieldTipsLevel.Error, FieldTip.FieldTipsTypes.others,
                        ORG, ResManager.loadKDString("数据已存在", "InSpecBillCommon_3", "qmc-qcbd-formplugin"));
                view.showFieldTip(billnoTip);
                view.showFieldTip(orgTip);
                break;
            }
        }
    }


    private void selectMaterial(IDataModel model, ListShowParameter showParameter) {
        // 选择了需要检验类型
        Object bizType = model.getValue(BIZTYPE);
        // 物料过滤条件
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        // 未选择检验类型时，选择物料，需要提示
        if (null == bizType) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务类型。", "InSpecBillCommon_1", "qmc-qcbd-formplugin"));
            // Instead of cancelling the lookup, as beforeLocation does, the list opens with a
            // filter on id -1, so it shows only a record with that id.
            qFilters.add(new QFilter("id", "=", -1L));
            return;
        }
        Long bizTypeId = ((DynamicObject) bizType).getLong("id");
        // 组装物料过滤条件，必须适用于对应的检验类型
        qFilters.add(new QFilter("entryentity.inspecttype.id", "=", bizTypeId));
    }

    private void beforeLocation(BeforeF7SelectEvent e, ListShowParameter showParameter, IDataModel bill, int rowIndex) {
        // The warehouse is read from the same entry row as the location cell. Without one, the
        // lookup is cancelled. With one, the list is limited to the ids listed in the warehouse's
        // entryentity.
        DynamicObject warehouse = (DynamicObject) bill.getValue("warehouse", rowIndex);
        if (null == warehouse) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择当前行的仓库。", "InSpecBillCommon_4", "qmc-qcbd-formplugin"));
            e.setCancel(true);
        } else {
            DynamicObjectCollection locationCol = warehouse.getDynamicObjectCollection("entryentity");
            List<Long> ids = this.getLoactionIds(locationCol);
            QFilter locationFilter = new QFilter("id", "in", ids);
            showParameter.getListFilterParameter().setFilter(locationFilter);
        }
    }

    /**
     * Collects each warehouse location row's primary key as a Long, parsed from its string form. A
     * null or empty collection gives an empty list.
     */
    private List<Long> getLoactionIds(DynamicObjectCollection locationCol) {
        List<Long> ids = new ArrayList<>();
        if (locationCol == null || locationCol.size() == 0) {
            return ids;
        }
        for (DynamicObject locDym : locationCol) {
            DynamicObject location = locDym.getDynamicObject("location");
            ids.add(Long.valueOf(location.getPkValue().toString()));
        }
        return ids;
    }


    /**
     * Returns true only when the value's key string equals the key of some location in the row
     * warehouse's entryentity. A null warehouse or null value returns false. Example: the
     * warehouse lists 11 and 12 and the new value is 13, so the result is false and
     * propertyChanged restores the old location.
     */
    private boolean locationCheck(Object object, int rowIndex) {
        boolean found=false;
        DynamicObject warehouse = (DynamicObject) this.getModel().getValue("warehouse", rowIndex);
        if (warehouse == null || object == null) {
            return found;
        }
        DynamicObjectCollection locationCol = warehouse.getDynamicObjectCollection("entryentity");
        DynamicObject location = (DynamicObject) object;
        for (DynamicObject locDym : locationCol) {
            DynamicObject currentLocation = locDym.getDynamicObject("location");
            if(location.getPkValue().toString().equals(currentLocation.getPkValue().toString())) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * 事务类型F7弹出
     *
     * @param event 事件
     */
    private void beforeTransactypeF7(BeforeF7SelectEvent event, ListShowParameter showParameter) {
        DynamicObject bizType = DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(),BIZTYPE);
        if (Objects.nonNull(bizType)) {
            // Limits the list to transaction types whose biztypeid equals the bill's business
            // type. Without a business type, the lookup is cancelled with the same tip that
            // selectMaterial shows.
            showParameter.getListFilterParameter().setFilter(new QFilter("biztypeid", "=", bizType.getPkValue()));
        } else {
            event.setCancel(Boolean.TRUE);
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务类型。", "InSpecBillCommon_1", "qmc-qcbd-formplugin"));
        }
    }


    /**
     * 物料改变触发批号启用、单位变更
     *
     * @param materialInfo 物料
     * @param rowIndex     行号
     */
    protected void changeMaterialEvent(DynamicObject materialInfo, int rowIndex) {
        //物料信息
        if (materialInfo != null) {
            // 更改单位
            this.getModel().setValue(UNIT, null, rowIndex);
            // Because the unit was cleared just before, a material without a base unit leaves the
            // row's unit empty instead of keeping the previous material's unit.
            DynamicObject unit = materialInfo.getDynamicObject("baseunit");
            if (unit != null) {
                // The cast assumes the unit's primary key is a Long.
                Long unitId = (Long) unit.getPkValue();
                this.getModel().setValue(UNIT, unitId, rowIndex);
            }
            //批号启用
            LotNumberHelper.lotnumberEnable(this.getModel(), this.getView(), materialInfo, rowIndex, Boolean.TRUE);
        }
    }

    /**
     * @Description: 更改编号或生产组织方法
     */
    private void changeBillnoEvent() {
        // Asks the client to run the cleanFieldTips action for this page's id. The org and billno
        // tips from saveUniqueCheck are what this clears for the fields handled in this class.
        Map<String, String> map = new HashMap<>(16);
        map.put("pageId", this.getView().getPageId());
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("cleanFieldTips", map);
    }

    /**
     * Copies the configured material's masterid into whichever material field the form has, or
     * clears that field when the configuration is cleared. The resulting material change then goes
     * through propertyChanged, which runs matChangeDealRoute for the row.
     */
    private void materialcfgChange(Object newValue, int rowIndex) {
        if (newValue != null) {
            DynamicObject material = ((DynamicObject) newValue).getDynamicObject("masterid");
            if (this.getControl(MATERIALID) != null) {
                this.getModel().setValue(MATERIALID, material, rowIndex);
            } else {
                this.getModel().setValue(MATERIELID, material, rowIndex);
            }
        } else {
            if (this.getControl(MATERIALID) != null) {
                this.getModel().setValue(MATERIALID, null, rowIndex);
            } else {
                this.getModel().setValue(MATERIELID, null, rowIndex);
            }
        }
    }

    private void qrouteChange(DynamicObject newValue, int rowIndex){
        if (Objects.nonNull(newValue)) {
            IDataModel model = this.getModel();
            DynamicObjectCollection processEntrys = newValue.getDynamicObjectCollection("processentry");
            // For a business type numbered qcpp-003, only process entries flagged firstcheck are
            // kept. For any other business type, or none, only entries whose checktype is "1013"
            // are kept.
            List<DynamicObject> processList = processEntrys.stream().filter((o) -> {
                // The business type is read again for each entry, but it is the same header value
                // every time.
                Object bizType = model.getValue(BIZTYPE);
                if (bizType != null && "qcpp-003".equals(((DynamicObject)bizType).getString("number"))) {
                    return o.getBoolean("firstcheck");
                } else {
                    return "1013".equals(o.getString("checktype"));
                }
            }).collect(Collectors.toList());
            // The first kept entry, in route order, supplies every operation field written below. A route
            // without one leaves nothing to copy, so the fields are cleared.
            if (processList.isEmpty()) {
                // Calling itself with null reuses the clearing branch, so this recursion is at
                // most one level deep.
                this.qrouteChange(null, rowIndex);
                return;
            }
            DynamicObject process = processList.get(0);
            this.getModel().setValue("operationno", process.get("operationno"), rowIndex);
            // processseq receives the entry's parent, the route's process sequence row that holds
            // this operation.
            this.getModel().setValue("processseq", process.get("parent"), rowIndex);
            this.getModel().setValue("oproperation", process.get("operation"), rowIndex);
            this.getModel().setValue("oprworkcenter", process.get("workcenter"), rowIndex);
            this.getModel().setValue("productionworkshop", process.get("productionworkshop"), rowIndex);
            this.getModel().setValue("operationdesc", process.get("operationdesc"), rowIndex);
            // route_procentryid and srcopentryid are written only when the model defines them, so
            // forms whose entries lack these fields still work.
            IDataEntityProperty propProcentryid = this.getModel().getProperty("route_procentryid");
            if (propProcentryid != null) {
                this.getModel().setValue("route_procentryid", process.get("route_procentryid"), rowIndex);
            }

            IDataEntityProperty propSrcopentryid = this.getModel().getProperty("srcopentryid");
            if (propSrcopentryid != null) {
                this.getModel().setValue("srcopentryid", process.get("srcopentryid"), rowIndex);
            }
        } else {
            // The clearing branch empties the same fields the fill branch sets, including the two
            // optional ones.
            this.getModel().setValue("processseq", null, rowIndex);
            this.getModel().setValue("operationno", null, rowIndex);
            this.getModel().setValue("oproperation", null, rowIndex);
            this.getModel().setValue("oprworkcenter", null, rowIndex);
            this.getModel().setValue("productionworkshop", null, rowIndex);
            this.getModel().setValue("operationdesc", null, rowIndex);
            IDataEntityProperty propProcentryid = this.getModel().getProperty("route_procentryid");
            if (propProcentryid != null) {
                this.getModel().setValue("route_procentryid", null, rowIndex);
            }

            IDataEntityProperty propSrcopentryid = this.getModel().getProperty("srcopentryid");
            if (propSrcopentryid != null) {
                this.getModel().setValue("srcopentryid", null, rowIndex);
            }
        }

    }

    /**
     * 修改物料，对检验工艺验证的方法
     */
    private void matChangeDealRoute(Object newMat, int row){
        // Acts only when the form has a qroute control, the new material is not null and the row
        // already has a route. Process type A keeps the route when its material is the new
        // material. Type B keeps it when the material belongs to the route's control group. Type C
        // always keeps it. Any other type, or no match, clears it.
        IDataModel model = this.getModel();
        BasedataEdit qrControl = this.getView().getControl(QROUTE);
        if (null != newMat && qrControl != null) {
            Object value = model.getValue(QROUTE, row);
            if (value == null) {
                return;
            }
            DynamicObject mat = (DynamicObject) newMat;
            DynamicObject qroute = (DynamicObject) value;
            String processtype = qroute.getString("processtype");
            if ("A".equals(processtype)) {
                if (qroute.getDynamicObject("material") != null
                        && qroute.getDynamicObject("material").getPkValue().toString().equals(mat.getPkValue().toString())) {
                    return;
                }
            } else if ("B".equals(processtype)) {
                if (qroute.getDynamicObject("materialgroup") != null
                        && this.checkMatByMaterialgroup(mat, qroute.getDynamicObject("materialgroup"))) {
                    return;
                }
            } else if ("C".equals(processtype)) {
                return;
            }
            // Example: a type A route for material 501 and new material 502 reach this line.
            // Clearing the route fires propertyChanged for qroute, which empties the operation
            // fields through qrouteChange.
            model.setValue(QROUTE, null, row);
        }
    }

    private boolean checkMatByMaterialgroup(DynamicObject mat, DynamicObject materialControlGroup) {
        // Queries the material's manufacturing info by masterid and collects the control group id
        // of each returned row as a string. It returns true when the route's control group key is
        // among them.
        DynamicObjectCollection materialmftinfo = QueryServiceHelper.query("bd_materialmftinfo",
                "mftcontrolentry.materialcontrol.id",
                new QFilter[]{new QFilter("masterid", "=", Long.parseLong(mat.getPkValue().toString()))});
        List<String> controlGroupIds = materialmftinfo.stream().map((info) -> {
            return info.get("mftcontrolentry.materialcontrol.id").toString();
        }).collect(Collectors.toList());
        return !controlGroupIds.isEmpty() && controlGroupIds.contains(materialControlGroup.getPkValue().toString());
    }

    /**
     * 辅助资料类型忽略相关字段设置
     *
     * @param propName       资料id或fid名称
     * @param changeData     字段变化数据
     * @param mIngoreFields  忽略字段数据
     */
    public void setIgnorePro(String propName, ChangeData changeData, Map<String, Integer> mIngoreFields) {
        // 辅助资料字段(字段名_id格式)
        String baseDateIdPro = propName + "_id";
        // The plain property name is tried first, then the name with "_id". Only the first key
        // found is passed to setIngoreField, and when neither is present nothing happens.
        if (mIngoreFields.containsKey(propName)) {
            BizChangeWinUtil.setIngoreField(propName, changeData.getDataEntity(), mIngoreFields);
        } else if (mIngoreFields.containsKey(baseDateIdPro)) {
            BizChangeWinUtil.setIngoreField(baseDateIdPro, changeData.getDataEntity(), mIngoreFields);
        }
    }

    /**
     * 确认当前单据页面是否是botp_convertresult的下层页面
     *
     * @return
     *          true 是botp_convertresult的下层页面
     *          false 非botp_convertresult的下层页面
     */
    public Boolean isBotpConvertresultView() {
        // 当前单据界面
        IFormView fv = this.getView();
        // Looks up the parent page by parentPageId without its plugins. The result is true only
        // when the parent's entity id is botp_convertresult, compared ignoring case; with no
        // parent page it stays false.
        Boolean isBotpConvertresultView = Boolean.FALSE;
        // 父节点界面
        IFormView parentFv = fv.getViewNoPlugin(fv.getFormShowParameter().getParentPageId());
        if (parentFv != null) {
            String parentEntityId = parentFv.getEntityId();
            if (StringUtils.equalsIgnoreCase(parentEntityId, "botp_convertresult")) {
                // 当前页面是botp_convertresult新增的界面
                isBotpConvertresultView = Boolean.TRUE;
            }
        }
        return isBotpConvertresultView;
    }

    /**
     * 单据行是否都是从db取出来的，如果是，则不再走所有业务编辑逻辑
     *
     * @param model 数据模型
     * @param entryentityNumber 分录标识
     * @return boolean 单据业务行是否从db取出的状态
     */
    protected boolean isFromDB(IDataModel model, String entryentityNumber) {
        // True only when the header and every row of the named entry came from the database. The
        // loop stops at the first row that did not. An empty entry leaves isEntryObjFromDb at
        // true, so the header flag alone decides.
        DynamicObject dataEntity = model.getDataEntity();
        boolean isObjFromDb = dataEntity.getDataEntityState().getFromDatabase();
        boolean isEntryObjFromDb = true;
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection(entryentityNumber);
        for (DynamicObject entryObj : entryEntity) {
            isEntryObjFromDb = entryObj.getDataEntityState().getFromDatabase();
            // 只要出现一行不是从db取的，直接退出循环不在判断
            if (!isEntryObjFromDb) {
                break;
            }
        }
        return isObjFromDb && isEntryObjFromDb;
    }

    /**
     *@Description:设置事务类型模型字段数据
     */
    protected void initTransacType() {
        // Uses TransacTypeHelper's first default transaction type for the current org and business
        // type. If either is missing, the field is set to null. afterBindData calls this only for
        // bills that are not loaded from the database, are not push changes and have no
        // transaction type yet.
        IDataModel model = this.getModel();
        // 设置默认事务类型
        DynamicObject org = DynamicObjDataUtil.getDataModelDynamicObjectData(model,ORG);
        DynamicObject bizType = DynamicObjDataUtil.getDataModelDynamicObjectData(model,BIZTYPE);
        if (Objects.nonNull(org) && Objects.nonNull(bizType)) {
            Long orgId = org.getLong("id");
            Long bizTypeId = bizType.getLong("id");
            DynamicObject firstTransacType = TransacTypeHelper.getFirstDefaultTransacType(orgId, bizTypeId);
            model.setValue(TRANSACTYPE, firstTransacType);
        } else {
            model.setValue(TRANSACTYPE, null);
        }

    }

    /**
     *@Description: 构建行索引Set集合
     * @param rowIndexs 行索引集合
     * @return java.util.Set<java.lang.Integer>
     */
    protected Set<Integer> buildRowSet(Integer... rowIndexs) {
        // Collects row indexes into a set so duplicates collapse. Example: buildRowSet(2, 5, 2)
        // gives {2, 5}, and calling it with no arguments gives an empty set.
        Set<Integer> rowIndexSet = new HashSet<>(16);
        for (Integer rowIndex : rowIndexs) {
            rowIndexSet.add(rowIndex);
        }
        return rowIndexSet;
    }
}
