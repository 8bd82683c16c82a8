/*
 * Drives the urgent-pass bill form: it filters selection lists, fills defaults, and cascades field
 * changes through the material entry rows. initialize hooks grid binding for lot numbers, and
 * registerListener routes the F7 selections of inspectorg, biztype, materialcfg, org, unit and
 * location into beforeF7Select, which sets filters per field. propertyChanged handles edits per
 * field along one chain: material config sets materialid, materialid resets quantity, unit and lot
 * number, and a warehouse change clears location. A bill type change, or a confirmed business type
 * change arriving through confirmCallBack, goes to callBiztypeChange. There, all material rows are
 * replaced by one new row, or on Cancel the previous business type is restored.
 */
package kd.qmc.qcbd.formplugin.urgentpass;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.qmc.qcbd.business.commonmodel.helper.BillTypeHelper;
import kd.qmc.qcbd.business.commonmodel.helper.BizTypeHelper;
import kd.qmc.qcbd.business.commonmodel.helper.LotNumberHelper;
import kd.qmc.qcbd.common.platform.org.PlatformOrgUnitServiceHelper;
import kd.qmc.qcbd.common.util.ControlUtil;
import kd.qmc.qcbd.common.util.DeptSetUtil;
import kd.qmc.qcbd.common.util.DynamicObjDataUtil;

/**
 * The plugin implements both listener interfaces itself, so this one instance receives grid
 * binding and every F7 selection event it registers for.
 */
public class UrgentpassBillPlugin extends AbstractBillPlugIn implements EntryGridBindDataListener, BeforeF7SelectListener {

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("materialentry");
        // The grid listener is only added when the form has a materialentry control.
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // inspectorg, biztype and materialcfg are cast and used without a null check, so the form
        // must contain these controls.
        BasedataEdit inspecOrgEdit = (BasedataEdit)this.getView().getControl("inspectorg");
        inspecOrgEdit.addBeforeF7SelectListener(this);
        BasedataEdit bizTypeEdit = (BasedataEdit)this.getView().getControl("biztype");
        bizTypeEdit.addBeforeF7SelectListener(this);
        // org, unit and location go through addF7Listener, which skips any control the view does not
        // have.
        this.addF7Listener(this, "org", "unit", "location");
        BasedataEdit materialcfg = (BasedataEdit)this.getView().getControl("materialcfg");
        materialcfg.addBeforeF7SelectListener(this);
    }

    private void addF7Listener(BeforeF7SelectListener listener, String ...f7Name) {
        int count = f7Name.length;

        for(int i = 0; i < count; ++i) {
            String f7Key = f7Name[i];
            BasedataEdit f7Control = (BasedataEdit)this.getView().getControl(f7Key);
            if (null != f7Control) {
                f7Control.addBeforeF7SelectListener(listener);
            }
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        BillTypeHelper.billTypeChange(this.getView());
        //质检组织默认申请组织关系数据中的上级组织
        Object org = this.getModel().getValue("org");
        if( org != null ){
            // When the application org is set, the first org in the returned list becomes the
            // default inspection org; an empty list leaves inspectorg as it was.
            List<Long> deftoOrgs = PlatformOrgUnitServiceHelper.getAllToOrg("", "06", Long.parseLong(((DynamicObject)org).getPkValue().toString()), true );
            if ( !deftoOrgs.isEmpty() ){
                this.getModel().setValue("inspectorg", deftoOrgs.get(0));
            }
        }

        // org is read again here, and applydept is refreshed from it through
        // DeptSetUtil.changeBizOrg.
        DynamicObject bizOrgDynamicObject = (DynamicObject) this.getModel().getValue("org");
        DeptSetUtil.changeBizOrg(getModel(), bizOrgDynamicObject, "applydept");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    //批号相关
    public void entryGridBindData(EntryGridBindDataEvent e) {
        IDataModel md = this.getModel();
        String billStatusStr = DynamicObjDataUtil.getDataModelStringData(md, "billstatus");
        // Lot number binding runs only while billstatus equals "A", ignoring case; in any other
        // status the grid binds without it.
        if (StringUtils.equalsIgnoreCase(billStatusStr, "A")) {
            LotNumberHelper.lotnumberEntryGridBind(getModel(), this.getView(), e, "materialentry", "materialid");
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        IDataModel model = this.getModel();
        //获取物料分录数据
        DynamicObjectCollection matEntrys = model.getEntryEntity("materialentry");
        for (int i = 0; i < matEntrys.size(); i++) {
            // A copied row with no material config loses its materialid, unit and baseunit, so no
            // material stays without its config; every row gets srcsystem "qmc".
            if( null == model.getValue("materialcfg", i) ){
                model.setValue("materialid", null, i);
                model.setValue("unit", null, i);
                model.setValue("baseunit", null, i);
            }
            model.setValue("srcsystem", "qmc", i);
        }
    }



    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        IDataModel model = this.getModel();
        String sourceId = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        int rowIndex = event.getRow();
        // There is no default case, so fields other than these six open their lists without added
        // filters.
        switch (sourceId) {
            case "org":
                cleanFieldTips();
                break;
            case "biztype":
                BizTypeHelper.selectBizType(model, this.getView(), showParameter);
                break;
            case "unit":
                // The unit list is checked against the material of the row being edited, taken
                // from the event's row index.
                DynamicObject material = (DynamicObject)model.getValue("materialid", rowIndex);
                ControlUtil.unitCheck(event, this.getView(), material);
                break;
            case "inspectorg":
                this.filterF7Inspecorg(event);
                break;
            case "materialcfg":
                materialCfgBeforeF7( model, showParameter );
                break;
            case "location":
                locationBeforeF7(event, showParameter, model, rowIndex);
                break;
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();

        // Each ChangeData carries its own row index, so a change touching several rows is handled
        // once per row.
        for (ChangeData changeData : valueSet) {
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            int rowIndex = changeData.getRowIndex();
            switch (propName) {
                case "billno":
                    cleanFieldTips();
                    break;
                case "org":
                    cleanFieldTips();
                    DeptSetUtil.changeBizOrg(getModel(), newValue, "applydept");
                    break;
                case "billtype":
                    BillTypeHelper.billTypeChange(this.getView());
                    // A bill type change passes Yes directly, so the material rows are replaced
                    // without asking the user.
                    callBiztypeChange(MessageBoxResult.Yes);
                    break;
                case "materialcfg":
                    materialCfgChange( newValue, rowIndex );
                    break;
                case "materialid":
                    // qty is cleared before materialChanged resets the unit, so a quantity never
                    // stays on a row whose material changed.
                    model.setValue("qty", null, rowIndex);
                    materialChanged((DynamicObject) newValue, rowIndex);
                    break;
                case "biztype":
                    BizTypeHelper.biztypeChange( oldValue, this);
                    break;
                case "location":
                    // The old location is put back only when a non-empty new location fails
                    // locationCheck; clearing the location is always allowed.
                    if( !locationCheck( newValue, rowIndex ) && newValue != null ){
                        this.getModel().setValue("location", oldValue, rowIndex);
                    }
                    break;
                case "warehouse":
                    // Any warehouse change clears the row's location, because locations are only
                    // valid within their own warehouse.
                    this.getModel().setValue("location", null, rowIndex);
                    break;
            }
        }

    }

    /**
     * 质检组织过滤：限定为申请组织关系数据中的上级质量组织
     * @param e BeforeF7SelectEvent
     */
    private void filterF7Inspecorg(BeforeF7SelectEvent e){
        //申请组织
        DynamicObject org = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "org");
        // Without an application org there is nothing to filter by, so the selection is cancelled
        // after a tip.
        if(org == null){
            this.getView().showTipNotification(ResManager.loadKDString("请选择申请组织。", "UrgentpassBillPlugin_0", "qmc-qcbd-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }

        //获取质量组织
        List<Long> deftoOrgs = PlatformOrgUnitServiceHelper.getAllToOrg("", "06", Long.parseLong((org.getPkValue().toString())), true );
        // When no orgs are returned, the inspection org list opens without this filter.
        if ( !deftoOrgs.isEmpty() ) {
            QFilter qFilter = new QFilter("id", "in", deftoOrgs);
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only the "biztypeChange" callback is handled; other callback ids only reach the
        // superclass.
        switch(e.getCallBackId()) {
            case "biztypeChange":
                callBiztypeChange(e.getResult());
                break;
        }
    }

    /**
     * Only Yes and Cancel have effects. Yes replaces all material rows with one new row and
     * re-runs BizTypeHelper.qrouteDeal; Cancel restores the business type kept in the page cache
     * under "biztypetmp". Any other result does nothing.
     */
    public void callBiztypeChange(MessageBoxResult result) {
        IDataModel model = this.getModel();
        switch (result) {
            case Yes:
                DynamicObjectCollection matEntrys = model.getEntryEntity("materialentry");
                // Rows are deleted from the last one back, so the indices of rows not yet deleted
                // stay valid.
                for(int i = matEntrys.size() - 1; i >= 0; --i) {
                    model.deleteEntryRow("materialentry", i);
                }
                this.getView().invokeOperation("newentry");
                BizTypeHelper.qrouteDeal(this.getView());
                break;
            case Cancel:
                model.beginInit();
                // The restored value is set between beginInit and endInit, then pushed to the
                // cache and to the biztype field on the client.
                model.setValue("biztype", this.getPageCache().get("biztypetmp"));
                model.endInit();
                model.updateCache();
                this.getView().updateView("biztype");
                break;
        }

    }



    /**
     * 仓位过滤
     * @param e BeforeF7SelectEvent
     * @param showParameter 参数
     * @param bill 单据
     * @param rowIndex 当前行
     */
    private void locationBeforeF7(BeforeF7SelectEvent e, ListShowParameter showParameter, IDataModel bill, int rowIndex ) {
        DynamicObject warehouse = (DynamicObject)bill.getValue("warehouse", rowIndex);
        // Locations are filtered by the row's warehouse, so with no warehouse the selection is
        // cancelled with a tip.
        if( null == warehouse ){
            this.getView().showTipNotification(ResManager.loadKDString("请选择当前行的仓库。", "UrgentpassBillPlugin_1", "qmc-qcbd-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        // The warehouse's entryentity rows list its locations, and their ids become the "in"
        // filter. For example, a warehouse with locations 5 and 7 only lets 5 and 7 be picked.
        DynamicObjectCollection locationCol = warehouse.getDynamicObjectCollection("entryentity");
        List<Long> ids = getLoactionIds( locationCol );
        QFilter qFilter = new QFilter("id", "in", ids);
        showParameter.getListFilterParameter().setFilter(qFilter);
    }


    /**
     * 仓位过滤-条件
     * @param locationCol 仓库的仓位分录
     * @return 仓位id集合
     */
    private List<Long> getLoactionIds( DynamicObjectCollection locationCol ){
        List<Long> ids = new ArrayList<>();
        // A missing or empty location collection gives an empty id list.
        if( locationCol == null || locationCol.size() == 0 ) {
            return  ids;
        }
        for (DynamicObject locDym : locationCol) {
            DynamicObject location = locDym.getDynamicObject("location");
            ids.add(Long.parseLong(location.getPkValue().toString()));
        }
        return ids;
    }

    private void materialCfgBeforeF7( IDataModel model, ListShowParameter showParameter ){
        Object bizType = model.getValue("biztype");
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        // Without a business type, an id = -1 filter is added and the list still opens; there is
        // no cancel here.
        if( null == bizType ){
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务类型。", "UrgentpassBillPlugin_2", "qmc-qcbd-formplugin", new Object[0]));
            QFilter qFilter = new QFilter("id", "=", -1L);
            qFilters.add(qFilter);
            return;
        }
        Long bizTypeId = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "biztype").getLong("id");
        // Only material configs whose entryentity inspecttype id equals the selected business
        // type's id are listed.
        QFilter qFilter = new QFilter("entryentity.inspecttype.id", "=", bizTypeId);
        qFilters.add(qFilter);
    }

    private void materialChanged(DynamicObject materialInfo, int rowIndex) {
        if (materialInfo != null) {
            // The unit is cleared first, so a material without a base unit leaves the row's unit
            // empty instead of keeping the old one.
            getModel().setValue("unit", null , rowIndex);
            DynamicObject unit = materialInfo.getDynamicObject("baseunit");
            if (unit != null) {
                // The base unit's primary key is cast to Long, so it must be a Long value.
                Long unitId =(Long) unit.getPkValue();
                getModel().setValue("unit", unitId , rowIndex);
            }

            LotNumberHelper.lotnumberEnable(this.getModel(), this.getView(), materialInfo, rowIndex, Boolean.TRUE);
        }

    }

    /**
     * 物料质检信息带入其他相关字段
     * @param newValue 物料质检信息
     * @param rowIndex  当前行
     */
    private void materialCfgChange( Object newValue, int rowIndex ){
        // Clearing the material config also clears materialid on the same row; otherwise
        // materialid takes the config's masterid.
        if( newValue != null ){
            DynamicObject masterObj = ((DynamicObject) newValue).getDynamicObject("masterid");
            getModel().setValue("materialid", masterObj, rowIndex);
        } else {
            getModel().setValue("materialid", null, rowIndex);
        }
    }

    /**
     * 仓位校验
     * @param locationObj 仓位
     * @param rowIndex 当前行
     * @return 校验是否通过 true-通过
     */
    private boolean locationCheck( Object locationObj, int rowIndex ) {

        // Returns true only when both a warehouse and a location are set and the location's
        // primary key matches one of the warehouse's entryentity locations. For example, with
        // locations 1 and 2, location 3 returns false, and propertyChanged reverts it.
        boolean found = false;
        DynamicObject wareHouse = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "warehouse", rowIndex);
        if (wareHouse != null && locationObj != null) {
            DynamicObjectCollection locationCol = wareHouse.getDynamicObjectCollection("entryentity");
            DynamicObject location = (DynamicObject)locationObj;
            Iterator iterator = locationCol.iterator();
            DynamicObject entryLocation;
            // The loop stops at the first matching location; reaching the end of the collection
            // returns false.
            do {
                if (!iterator.hasNext()) {
                    return found;
                }
                DynamicObject wareHouseEntry = (DynamicObject)iterator.next();
                entryLocation = wareHouseEntry.getDynamicObject("location");
            } while(!Objects.equals(location.getPkValue(), entryLocation.getPkValue()));

            found = true;

            return found;
        } else {
            return found;
        }
    }

    /**
     * Sends a "cleanFieldTips" client action that carries this page's id, through the view's
     * IClientViewProxy service.
     */
    private void cleanFieldTips() {
        Map<String, String> map = new HashMap(16);
        map.put("pageId", this.getView().getPageId());
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("cleanFieldTips", map);
    }

}
