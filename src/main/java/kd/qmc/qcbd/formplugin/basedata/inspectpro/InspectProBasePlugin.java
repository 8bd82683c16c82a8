/*
 * Form plugin for an inspection-project setup bill. Its "entryentity" grid holds setting rows, and
 * each row owns a "subprojentry" sub-grid of inspection items. A new bill gets two default
 * match-dimension rows. After binding, existing item rows are refreshed from their inspection
 * standard, and the material columns are shown or hidden from the mix of setup types across all
 * rows. Field changes are handled row by row: they clear dependent fields, copy operation data
 * from a chosen route, or rebuild items from the standard. Pickers registered in registerListener
 * are narrowed before they open.
 */
package kd.qmc.qcbd.formplugin.basedata.inspectpro;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.qmc.qcbd.business.commonmodel.helper.InspectStdHelper;
import kd.qmc.qcbd.business.commonmodel.helper.basedata.InspectProHelper;
import kd.qmc.qcbd.business.commonmodel.helper.control.CommonViewControlHelper;
import kd.qmc.qcbd.common.constant.InspectproConst;
import kd.qmc.qcbd.common.enums.BizTypeEnum;
import kd.qmc.qcbd.common.model.InspectProjModel;
import kd.qmc.qcbd.common.util.ControlUtil;
import kd.qmc.qcbd.common.util.DataModelUtil;
import kd.qmc.qcbd.common.util.DynamicObjDataUtil;
import kd.qmc.qcbd.common.util.UserUtil;

/**
 * Implements BeforeF7SelectListener so that this same instance receives the pre-open event of
 * every picker it registers itself on.
 */
public class InspectProBasePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // F7开窗侦听
        this.addBeforeF7Listener(this,
            "inspectuser",
            "qroute",
            "joininspector");
    }

    private void addBeforeF7Listener(BeforeF7SelectListener form, String ... f7Name) {
        // Keys for which getControl yields null are skipped, so a name in the list that has no
        // picker on this form causes no failure.
        for (String controlKey : f7Name) {
            BasedataEdit f7Control = this.getView().getControl(controlKey);
            if(null != f7Control){
                f7Control.addBeforeF7SelectListener(form);
            }
        }
    }

    // 新建产生的时候设置关键字段值
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Uses the fixed type 0 instead of getShowType(): the material pair is shown and the
        // material-type pair hidden; later row events recompute it from the rows.
        setVisable(0);
        // Appends the preset match-dimension rows to the new bill.
        initDimen();
    }

    // 初始加载后绑定一些动态值
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        // 默认第一行选中
        CommonViewControlHelper.selectFirstMatRow(model, this.getView(), "entryentity",
            "setuptype");
        // Item rows are resynced from their standards first, and then column visibility is derived
        // from every setting row's setup type.
        initProjInfo();
        setVisable(getShowType());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        // Both user pickers get the same creation-org user filter; any other registered key falls
        // to default and is left unfiltered.
        switch (fieldKey) {
            case "inspectuser":
            case "joininspector":
                this.fifterInspectUser(event);
                break;
            case "qroute":
                this.qmcrouteF7Deal(event);//过滤工艺路线中，工序被标识为条检点的路线
                break;
            default:
                break;
        }
    }
    // 一下主要列表值改变侦听
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeDataArr = e.getChangeSet();
        // Each ChangeData has its own row index, so a change touching several rows runs the same
        // handler once per row.
        for (ChangeData changeData : changeDataArr) {
            Object newValue = changeData.getNewValue();
            int rowIndex = changeData.getRowIndex();
            // 改变其他字段、联动
            switch (name) {
                case "biztypeid":
                    this.biztypeChanged(changeData);
                    break;
                case "setuptype":
                    this.setuptypeChanged(changeData);
                    break;
                case "qroute":
                    this.qrouteChanged((DynamicObject)newValue,rowIndex);
                    break;
                case "inspectstd":
                    // 检验标准变化，清除检验明细重新添加
                    Boolean flag = DynamicObjDataUtil.getDataModelBooleanData(this.getModel(),
                        "joininspectflag");
                    // Items are rebuilt only while joint inspection is flagged; otherwise a new
                    // standard leaves the existing item grid as it is.
                    if (flag) {
                        this.matchItemsByStd((DynamicObject)newValue, rowIndex);
                    }
                    break;
                case "joininspectflag":
                    // Turning the flag on rebuilds the row's items from the standard already
                    // chosen on that row; turning it off deletes the row's item sub-entries.
                    if ((Boolean)newValue) {
                        this.matchItemsByStd(DynamicObjDataUtil.getDataModelDynamicObjectData(
                            this.getModel(), "inspectstd", rowIndex), rowIndex);
                    } else {
                        DataModelUtil.deleteSubEntry(this.getModel(), this.getView(), "entryentity",
                            "subprojentry", rowIndex);
                    }
                    break;
                case "joindept":
                    // Department and inspector edits are kept only on item rows that take part in
                    // inspection; see setNullValue.
                    this.setNullValue("joindept", changeData, rowIndex);
                    break;
                case "joininspector":
                    this.setNullValue("joininspector", changeData, rowIndex);
                    break;
                case "promatchdimen":
                    InspectProHelper.validDataByPromatchDimen(this.getView(),null,changeData);
                default:
                    break;
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Only setting-grid rows carry a setup type, so rows added to or deleted from other grids
        // skip the visibility recompute.
        if (StringUtils.equals("entryentity", e.getEntryProp().getName()))  {
            setVisable(getShowType());
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        if (StringUtils.equals("entryentity", e.getEntryProp().getName()))  {
            setVisable(getShowType());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "previousentry":
                // The previous and next navigation steps both work on the setting grid
                // "entryentity".
                ControlUtil.preEntryBeforeDoOpr(args, this.getModel(), this.getView(), "entryentity");
                break;
            case "nextentry":
                ControlUtil.nextEntryBeforeDoOpr(args, this.getModel(), this.getView(), "entryentity");
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "save":
                this.getView().updateView();
                break;
            case "submit":
                // 提交直接调保存操作，保存操作会多返回个msg，提示信息
                if (formOperate.getOption().containsVariable("msg")) {
                    String msg = (String)formOperate.getOption().getVariableValue("msg");
                    // A missing or empty msg shows no tip, but the view is refreshed in either
                    // case.
                    if (!ObjectUtils.isEmpty(msg)) {
                        this.getView().showTipNotification(msg);
                    }
                }
                this.getView().updateView();
                break;
             default:
                 break;
        }
    }

    /**
     * 业务类型改变侦听
     * @param changeData
     */
    private void biztypeChanged(ChangeData changeData) {
        // The business type is compared by its "number"; a cleared type gives null here.
        Object newValue = changeData.getNewValue() == null ? null : ((DynamicObject)changeData.getNewValue()).getString("number");
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
        // The first test is true for any number other than QCP_001's value, a null number
        // included, so clearing the business type also clears wstrspro.
        if (!BizTypeEnum.QCP_001.getValue().equals(newValue)
            || BizTypeEnum.QCPP_004.getValue().equals(newValue)) {
            // Clears wstrspro on every setting row, not only the changed one.
            InspectProHelper.setEntryValueEach(this.getModel(), entrys, "wstrspro", null);
        }
    }
    /**
     * 设置类型改变侦听
     * @param changeData
     */
    private void setuptypeChanged(ChangeData changeData) {
        //根据设置类型显示物料或物料类字段，并清空不适用的字段
        setVisable(getShowType());

        Object newValue = changeData.getNewValue();
        int rowIndex = changeData.getRowIndex();
        // Example: MAT keeps materielid and clears materieltype on this row; MATTYPE does the
        // reverse; any other value, null included, clears both.
        if (StringUtils.equals(InspectproConst.SETUPENUM.MAT.getValue(), (String)newValue)) {
            this.getModel().setValue("materieltype",null,rowIndex);
        } else if(StringUtils.equals(InspectproConst.SETUPENUM.MATTYPE.getValue(), (String)newValue)){
            this.getModel().setValue("materielid",null,rowIndex);
        } else {
            this.getModel().setValue("materielid",null,rowIndex);
            this.getModel().setValue("materieltype",null,rowIndex);
        }
    }


    /**
     * 工艺路线改变时，带出工序编码、名称
     * @param newValue
     */
    private void qrouteChanged(DynamicObject newValue, int rowIndex){
        // A cleared route (null) also clears processseq, in addition to the two operation fields.
        if(Objects.nonNull(newValue)){
            DynamicObjectCollection processEntrys = newValue.getDynamicObjectCollection("processentry");
            // Uses the same row test as the default route picker filter, but without the
            // business-type narrowing or the validity dates applied in qmcrouteF7Deal.
            List<DynamicObject> processList = processEntrys.stream()
                .filter(o -> "1013".equals(o.getString("checktype")) || o.getBoolean("firstcheck"))
                .collect(Collectors.toList());
            // Takes the first process row the route lookup admits (checktype "1013" or first check); its
            // operation number and operation are copied onto this entry row.
            DynamicObject process = processList.get(0);
            this.getModel().setValue("operationno", process.get("operationno"), rowIndex);
            this.getModel().setValue("oproperation", process.get("operation"), rowIndex);
        }else {
            this.getModel().setValue("operationno", null, rowIndex);
            this.getModel().setValue("oproperation", null, rowIndex);
            this.getModel().setValue("processseq", null, rowIndex);
        }
    }

    // 检验标准改变
    // 根据检验明细重新定义检验项目
    private void matchItemsByStd(DynamicObject inspectionstd, int rowIndex) {
        IDataModel model = this.getModel();
        DynamicObjectCollection parentEntrys = model.getDataEntity(true)
            .getDynamicObjectCollection("entryentity");
        // rowIndex addresses the setting grid, and the item collection of that row is edited in
        // place.
        DynamicObjectCollection projEntrys = parentEntrys.get(rowIndex)
            .getDynamicObjectCollection("subprojentry");
        // Old items are discarded before the standard's rows are written, so no item survives a
        // change of standard.
        projEntrys.clear();
        // Set up the same way as in initProjInfo, with "unitid" as the unit field.
        InspectProjModel projModel = new InspectProjModel(false);
        projModel.setUnitField("unitid");
        InspectStdHelper.setProjEntryByStd(inspectionstd, projEntrys, projModel,false);
        // The collection was edited directly, so the model's entry cache and the shown sub-grid
        // are refreshed so that they reflect it.
        model.updateEntryCache(projEntrys);
        this.getView().updateView("subprojentry");
    }

    /**
     * 初始化一些项目值
     */
    private void initProjInfo() {
        IDataModel model = this.getModel();
        DynamicObjectCollection setInfoEntrys = model.getDataEntity(true)
            .getDynamicObjectCollection("entryentity");
        // Setting rows without a standard are skipped, and their stored items stay untouched.
        for (int i = 0; i < setInfoEntrys.size(); i++) {
            DynamicObject parentEntry = setInfoEntrys.get(i);
            DynamicObjectCollection projEntrys = parentEntry.getDynamicObjectCollection("subprojentry");
            DynamicObject inspectionstd = parentEntry.getDynamicObject("inspectstd");
            // 检验标准有值的情况下才能与检验明细匹配
            if (Objects.nonNull(inspectionstd)) {
                // Maps the standard's detail rows by id; each item row points to its detail row
                // through stdentryid. Collectors.toMap would throw on a repeated id.
                Map<Long, DynamicObject> stdEntryMap =
                    inspectionstd.getDynamicObjectCollection("entryentity")
                        .stream()
                        .collect(Collectors.toMap(o -> o.getLong("id"), o -> o));
                InspectProjModel projModel = new InspectProjModel(false);
                projModel.setUnitField("unitid");
                for (int j = 0; j < projEntrys.size(); j++) {
                    DynamicObject projEntry = projEntrys.get(j);
                    // Example: an item with stdentryid 5 while the standard holds ids 3 and 4 gets
                    // null here and is left as stored.
                    DynamicObject stdEntry = stdEntryMap.get(projEntry.getLong("stdentryid"));
                    // 检验明细未被删除时才刷新
                    if (Objects.nonNull(stdEntry)) {
                        // j is passed as the item row's index within this setting row's sub-grid.
                        InspectStdHelper.setRow(projModel, stdEntry, projEntry, j);
                    }
                }
                // Runs once for each setting row that has a standard.
                model.updateEntryCache(projEntrys);
                this.getView().updateView("subprojentry");
            }
        }

    }

    private void setNullValue(String name, ChangeData changeData, int rowIndex) {
        // The sub-grid is taken from the currently selected setting row, and rowIndex indexes an
        // item row within it.
        DynamicObjectCollection subEntrys = DataModelUtil.getSubEntry(this.getModel(), "entryentity",
            "subprojentry", this.getModel().getEntryCurrentRowIndex("entryentity"));
        // When the item row is not marked isjoininspect, the value just entered is set back to
        // null; the change's parent row index locates the setting row.
        if (!subEntrys.get(rowIndex).getBoolean("isjoininspect")) {
            // 未勾选参加检验时清空值
            ControlUtil.setValueWithoutPropchange(this.getModel(), this.getView(), name, null, rowIndex,
                changeData.getParentRowIndex());

        }

    }

    // 过滤工艺路线列表显示的参照值
    private void qmcrouteF7Deal(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        // The close callback is registered under the key "qroute".
        CloseCallBack closeCallBack = new CloseCallBack(this, "qroute");
        showParameter.setCloseCallBack(closeCallBack);

        // 向工艺路线面板传递参数，便于进行数据交互
        Map<String, Object> params = new HashMap<>(16);
        params.put("writeoperationno", true);
        // Passes the selected setting row as startRow, together with the writeoperationno flag, as
        // custom parameters to the route list.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        params.put("startRow", entryCurrentRowIndex);
        showParameter.setCustomParams(params);

        // 工序类型需包含检验工序
        QFilter custfilter = new QFilter("processentry.checktype", "=", "1013").or("processentry.firstcheck", "=", true);
        //过滤首件
        DynamicObject bizType = DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "biztypeid");
        if(bizType!=null) {
            String bizTypeNumber = bizType.getString("number");
            // QCPP_003 narrows the filter to first-check rows only and QCPP_001 to check-type rows
            // only; any other type, or none, keeps both tests.
            if (StringUtils.equals(BizTypeEnum.QCPP_003.getValue(), bizTypeNumber)) {
                custfilter = new QFilter("processentry.firstcheck", "=", true);
            }else if (StringUtils.equals(BizTypeEnum.QCPP_001.getValue(), bizTypeNumber)) {
                custfilter = new QFilter("processentry.checktype", "=", "1013");
            }
        }
        Date now = KDDateUtils.now();
        // The validity window is valid date ≤ now < invalid date, so a process row whose invalid
        // date equals now is excluded.
        custfilter.and("processentry.entryvaliddate", "<=", now);
        custfilter.and("processentry.entryinvaliddate", ">", now);
        showParameter.getListFilterParameter().setFilter(custfilter);

    }

    private void fifterInspectUser(BeforeF7SelectEvent event) {
        DynamicObject createOrg = (DynamicObject)this.getModel().getValue("createorg");
        // Limits the choice to the user filter UserUtil builds from the bill's creation-org
        // primary key.
        QFilter userFilter = UserUtil.getQualityOrgUserByOrgid((Long)createOrg.getPkValue());
        event.addCustomQFilter(userFilter);
    }

    /**
     *
     * @description: 获取物料显示类型
     */
    private int getShowType(){
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
        // Collects the setup type of every setting row, so one row of each kind is enough to reach
        // type 2.
        List<String> setupList = dynamicObjects.stream().map(o -> o.getString("setuptype")).collect(Collectors.toList());
        String setupMat = InspectproConst.SETUPENUM.MAT.getValue();
        String setupMattype = InspectproConst.SETUPENUM.MATTYPE.getValue();
        int showType;
        // Example: {MAT, MAT} gives 0, {MATTYPE} gives 1, {MAT, MATTYPE} gives 2, and no rows or
        // only other types give 3.
        if (setupList.contains(setupMat) && !setupList.contains(setupMattype)) {
            showType = 0;
        } else if (!setupList.contains(setupMat) && setupList.contains(setupMattype)) {
            showType = 1;
        } else if (setupList.contains(setupMat) && setupList.contains(setupMattype)) {
            showType = 2;
        } else {
            showType = 3;
        }
        return showType;
    }

    /**
     *
     * @description: 根据不同的类型显示存货料类、物料和物料类
     */
    private void setVisable(int showType){
        // Each material field is toggled together with its name field; a value outside 0–3 leaves
        // visibility unchanged.
        switch (showType) {
            case 0:
                //物料
                this.getView().setVisible(Boolean.FALSE, "materieltype", "materieltypename");
                this.getView().setVisible(Boolean.TRUE, "materielid", "materielname");
                break;
            case 1:
                //存货料类
                this.getView().setVisible(Boolean.TRUE, "materieltype", "materieltypename");
                this.getView().setVisible(Boolean.FALSE, "materielid", "materielname");
                break;
            case 2:
                //同时存在
                this.getView().setVisible(Boolean.TRUE, "materielid", "materielname", "materieltype", "materieltypename");
                break;
            case 3:
                //没有类型
                this.getView().setVisible(Boolean.FALSE, "materielid", "materielname", "materieltype", "materieltypename");
                break;
            default:
                break;
        }
    }

    private void initDimen() {
        DynamicObjectCollection dimens = DynamicObjDataUtil.getDataModelDynamicObjectCollectionData(getModel(),"promatchdimen");
        // 默认匹配维度
        Long[] ids = new Long[]{1615104834913007616L, 1599303399160004608L};
        // Loads the preset match-dimension records by their fixed ids from the
        // "qcbd_pro_matchdimen" entity.
        DynamicObject[] queryDimenArray = BusinessDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType("qcbd_pro_matchdimen"));
        int dimenLength = queryDimenArray.length;
        // One new id is generated per loaded record, so the id count and the number of new rows
        // both follow the loaded array's length.
        long[] pkIds = ORM.create().genLongIds("qcbd_pro_matchdimen", dimenLength);
        for (int i = 0; i < dimenLength; i++) {
            DynamicObject queryDimen = queryDimenArray[i];
            DynamicObject dimen = dimens.addNew();
            // Each row holds the new pkid, the dimension object and that object's primary key.
            dimen.set("pkid", pkIds[i]);
            dimen.set("fbasedataid", queryDimen);
            dimen.set("fbasedataid_id", queryDimen.getPkValue());
        }
        // Writes the extended collection back through setValue so that the model takes the new
        // rows.
        this.getModel().setValue("promatchdimen", dimens);
    }

}
