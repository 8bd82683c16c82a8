/*
 * Runs an inspection-plan bill form with a material entry grid ("materialentry"): it narrows
 * base-data pickers, reacts to field edits, and enables or disables lot, production-date and
 * arrival-date fields row by row. initialize registers this object as the grid's bind listener and
 * as the before-F7 listener of each control named in f7Fields, so beforeF7Select and
 * entryGridBindData fire only for controls found at that point. Field edits reach propertyChanged,
 * which dispatches on the field name; editing the material config writes materialid, and the
 * materialid branch then clears the quantity and refreshes lot and date enablement. A message box
 * closed with the BIZTYPECHANGE callback id goes to callBiztypeChange, which either rebuilds the
 * entry or restores the business type held in the page cache under "biztypetmp".
 */
package kd.qmc.qcbd.formplugin.common.inspectplan;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.qmc.qcbd.business.commonmodel.helper.BillTypeHelper;
import kd.qmc.qcbd.business.commonmodel.helper.BizTypeHelper;
import kd.qmc.qcbd.business.commonmodel.helper.LotNumberHelper;
import kd.qmc.qcbd.business.commonmodel.helper.control.CommonViewControlHelper;
import kd.qmc.qcbd.common.constant.inspectplan.InspectPlanConst;
import kd.qmc.qcbd.common.util.ChangeDataUtil;
import kd.qmc.qcbd.common.util.DynamicObjDataUtil;
import kd.qmc.qcbd.common.util.OrgUnitUtil;

public class InspectPlanCommon extends AbstractBillPlugIn implements BeforeF7SelectListener, EntryGridBindDataListener {

    /**
     * Key under which changeBillnoEvent puts the current page id in the map sent with the client
     * action.
     */
    private static final String PAGEID = "pageId";

    /**
     * Name of the client action that changeBillnoEvent queues on the view proxy.
     */
    private static final String CLEANFIELDTIPS = "cleanFieldTips";

    private static final String NEWENTRY = "newentry";

    /**
     * Callback id that confirmCallBack matches before routing the message box result to
     * callBiztypeChange.
     */
    private static final String BIZTYPECHANGE = "biztypeChange";

    /**
     * Field keys whose pickers get this plugin as a before-F7 listener; beforeF7Select has no case
     * for materialid, so that key falls through to its default branch.
     */
    private static String[] f7Fields = {"biztype", "unit", "org", "materialid", "materialcfgid", "locationid", "inspecorg", "qualityorg"};

    @Override
    public void initialize() {
        super.initialize();
        // The grid may be absent from the form, so the bind listener is attached only when the
        // control exists.
        EntryGrid entryGrid = this.getView().getControl("materialentry");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
        addF7Listener(this, f7Fields);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setSkipNoField(true);
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
	    super.afterCreateNewData(e);
	    //默认检验组织字段
	    IDataModel model = this.getModel();
	    // The default inspection org is taken from the first id in the list getAllToOrg returns
	    // for the apply org; with no apply org or an empty list, inspecorg keeps its current
	    // value.
	    Object org = model.getValue("org");
	    if(org != null) {
		    Long orgId = DynamicObjDataUtil.getDynamicObjectLongData((DynamicObject) org, "id");
		    List<Long> deftoOrgs = OrgUnitServiceHelper.getAllToOrg("", "06", orgId, true);
		    if(!deftoOrgs.isEmpty()) {
			    model.setValue("inspecorg", deftoOrgs.get(0));
		    }
	    }
	    //单据类型
	    BillTypeHelper.billTypeChange(this.getView());
	    
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Row enablement is view state, so after binding every row's date fields are recomputed
        // from that row's material.
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("materialentry");
        if (!entrys.isEmpty()) {
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject materialInfo = (DynamicObject) entrys.get(i).get("materialid");
                newArrDateEnable(materialInfo, i);
            }
        }
    }
    
    @Override
    public void afterCopyData(EventObject e) {
    	IDataModel model = this.getModel();
		// Rows copied without a material config lose material, unit and base unit, since those
		// derive from the config; every row gets scsystem "qmc".
		int size = model.getEntryEntity("materialentry").size();
		for (int i = 0; i < size; i++) {
			if (null == model.getValue("materialcfgid",i)) {
				model.setValue("materialid",null,i);
				model.setValue("unit",null,i);
				model.setValue("baseunit",null,i);
			}
			model.setValue("scsystem", "qmc",i);
		}
	}
    
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String sourceID = event.getProperty().getName();
        IDataModel model = this.getModel();
        // The picker's show parameter is cast to ListShowParameter, so each case below edits a
        // list filter.
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        switch (sourceID) {
            case "biztype":
                BizTypeHelper.selectBizType(model, getView(), showParameter);
                break;
            case "unit":
                filterUnit(event, model, showParameter);
                break;
            case "org":
            	//继承申请组织权限
                applyOrgPerFilter(event);
                // Opening the org picker also queues the client action that changeBillnoEvent
                // sends.
                changeBillnoEvent();
                break;
            case "materialcfgid":
                selectMaterial(model, showParameter, event);
                break;
            case "locationid":
                int rowIndex = event.getRow();
                beforeLocation(event, showParameter, model, rowIndex);
                break;
            case "inspecorg":
                // Inspection orgs are filtered by the apply org, so the picker is cancelled with a
                // tip while org is empty.
                Object org = this.getModel().getValue("org");
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择申请组织。", "InspectPlanCommon_1", "qmc-qcbd-formplugin", new Object[0]));
                    event.setCancel(true);
                } else {
                    checkF7Inspecorg(event);
                }
                break;
            case "qualityorg":
                // 质检组织范围控制
                List<Long> orgIds = new ArrayList<>(1);
                orgIds.add(DynamicObjDataUtil.getDynamicObjectPK(DynamicObjDataUtil.getDataModelDynamicObjectData(model, "org")));
                CommonViewControlHelper.beforeRelationOrgF7(event, orgIds);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // A change set may carry several rows; each is handled separately and skipped when
        // ChangeDataUtil.isRealChanged reports no real change.
        for (int i = 0; i < changeSet.length; i++) {
            ChangeData changeData = changeSet[i];
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            int rowIndex = changeData.getRowIndex();
            if (!ChangeDataUtil.isRealChanged(changeData)) {
                continue;
            }
            switch (fieldName) {
                case "materialid":
                    // A new material invalidates the quantity entered for the old one.
                    this.getModel().setValue("applyqty", null, rowIndex);
                    // 判断批号是否需要启用
                    lotnumberEnable((DynamicObject) newValue, rowIndex);
                    newArrDateEnable((DynamicObject) newValue, rowIndex);
                    break;
                case "billno":
                case "org":
                    changeBillnoEvent();
                    break;
                case "warehouseid":
                    // The location picker is filtered by the row's warehouse, so a warehouse
                    // change clears the location.
                    this.getModel().setValue("locationid", null, rowIndex);
                    break;
                case "materialcfgid":
                    changeMaterialCfg(newValue, rowIndex);
                    break;
                case "biztype":
                    InspectPlanConst.biztypeChange(oldValue, this);
                    break;
                case "billtype":
                    // A bill-type change calls callBiztypeChange with Yes directly, with no
                    // prompt, so the entry is emptied and one fresh row is added.
                    BillTypeHelper.billTypeChange(this.getView());
                    callBiztypeChange(MessageBoxResult.Yes);//切换单据类型，清除分录
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Lot-field binding is applied only when the event has a source.
        if (e.getSource() != null) {
            lotnumberEnableinit(e);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if (BIZTYPECHANGE.equals(e.getCallBackId())) {
            callBiztypeChange(e.getResult());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String key = event.getOperateKey();
        switch(key){
            case NEWENTRY:
                // The operation appends a row, so the new row sits at count - 1; with 3 rows,
                // index 2 gets its date fields disabled until a material is chosen.
                int count = this.getView().getModel().getEntryRowCount("materialentry");
                this.getView().setEnable(Boolean.FALSE, count - 1, new String[]{"productdate"});
                this.getView().setEnable(Boolean.FALSE, count - 1, new String[]{"arrdate"});
                break;
            case "showinspview":
				showQualPanel();
				break;
            default:
        }
    }

    /**
     * Material config and material are kept in step: the row's materialid becomes the config's
     * masterid, or null when the config is cleared.
     */
    private void changeMaterialCfg(Object newValue, int rowIndex) {
        if (newValue != null) {
            DynamicObject mat = ((DynamicObject) newValue).getDynamicObject("masterid");
            this.getModel().setValue("materialid", mat, rowIndex);
        } else {
            this.getModel().setValue("materialid", null, rowIndex);
        }

    }

    /**
     * 批号控制
     */
    private void lotnumberEnable(DynamicObject materialInfo, int rowIndex) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        LotNumberHelper.lotnumberEnable(model, view, materialInfo, rowIndex, Boolean.TRUE);
    }

    private void lotnumberEnableinit(EntryGridBindDataEvent e) {
        IFormView view = this.getView();
        IDataModel md = this.getModel();
        String billStatusStr = DynamicObjDataUtil.getDataModelStringData(md, "billstatus");
        // Lot-field binding is applied only while billstatus equals "A" ignoring case; other
        // statuses leave the grid as bound.
        if (StringUtils.equalsIgnoreCase(billStatusStr, "A")) {
            LotNumberHelper.lotnumberEntryGridBind(md, view, e, "materialentry", "materialid");
        }
    }

    /**
     * Collects location ids from a warehouse's "entryentity" rows; a null or empty collection
     * gives an empty list, and rows with no location are skipped.
     */
    private List<Long> getLoactionIds(DynamicObjectCollection locationCol) {
        List<Long> ids = new ArrayList<>();
        if (locationCol == null || locationCol.isEmpty()) {
            return ids;
        }
        for (DynamicObject locDym : locationCol) {
            DynamicObject location = locDym.getDynamicObject("location");
            if (null != location) {
                // The pk is parsed from its string form, so a non-numeric pk throws
                // NumberFormatException.
                ids.add(Long.valueOf(location.getPkValue().toString()));
            }
        }
        return ids;
    }

    private void beforeLocation(BeforeF7SelectEvent e, ListShowParameter showParameter, IDataModel bill, int rowIndex) {
        // Locations come from the selected warehouse of the same row, so a row without a warehouse
        // cancels the picker with a tip.
        DynamicObject warehouse = (DynamicObject) bill.getValue("warehouseid", rowIndex);
        if (null == warehouse) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择当前行的仓库。", "InspectPlanCommon_2", "qmc-qcbd-formplugin", new Object[0]));
            e.setCancel(true);
        } else {
			DynamicObjectCollection locationCol = warehouse.getDynamicObjectCollection("entryentity");
			List<Long> ids = getLoactionIds(locationCol);
			QFilter locationFilter = new QFilter("id", "in", ids);
			// setFilter replaces the list filter with the id restriction, and a warehouse with no
			// location rows yields an empty id list.
			showParameter.getListFilterParameter().setFilter(locationFilter);
		}
    }

    /**
     * Material configs are limited to those whose inspecttype entry matches the chosen business
     * type; with no business type the picker is cancelled.
     */
    private void selectMaterial(IDataModel model, ListShowParameter showParameter, BeforeF7SelectEvent event) {
        Object bizType = model.getValue("biztype");
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        if (null == bizType) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务类型。", "InspectPlanCommon_3", "qmc-qcbd-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }
        Long bizTypeId = ((DynamicObject) bizType).getLong("id");
        // The condition is appended to the picker's existing QFilters, not replacing them.
        qFilters.add(new QFilter("entryentity.inspecttype.id", "=", bizTypeId));
    }

    /**
     * Sends the CLEANFIELDTIPS action to the client with the page id; the client handles it.
     */
    private void changeBillnoEvent() {
        Map<String, String> map = new HashMap<>(16);
        map.put(PAGEID, getView().getPageId());
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction(CLEANFIELDTIPS, map);
    }

    /**
     * Candidate units are the master material's multi-measure units plus its base unit; for a
     * master with units kg and g and base unit pcs, the filter allows those three ids.
     */
    private void filterUnit(BeforeF7SelectEvent event, IDataModel model, ListShowParameter showParameter) {
        int rowIndex = event.getRow();
        Object materialObject = model.getValue("materialid", rowIndex);
        // Both a missing material and a material without masterid cancel the picker with the same
        // tip.
        if (null == materialObject) {
            materialTip(event);
        } else {
			DynamicObject material = (DynamicObject) materialObject;
			Object masterMaterial = material.get("masterid");
			if (masterMaterial == null) {
				materialTip(event);
			} else {
				DynamicObject baseunit = material.getDynamicObject("baseunit");
				QFilter qFilter = new QFilter("materialid", "=", masterMaterial);
				// Queries bd_multimeasureunit rows whose materialid is the master material,
				// reading only measureunitid.
				DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_multimeasureunit", "measureunitid", new QFilter[]{qFilter});
				List<Long> unitIds = dynamicObjects.stream().map(o -> o.getLong("measureunitid")).collect(Collectors.toList());
				if (null != baseunit) {
					unitIds.add(baseunit.getLong("id"));
				}
				qFilter = new QFilter("id", "in", unitIds);
				showParameter.getListFilterParameter().getQFilters().add(qFilter);
			}
		}
    }

    private void materialTip(BeforeF7SelectEvent event) {
        this.getView().showTipNotification(ResManager.loadKDString("请选择物料信息。", "InspectPlanCommon_4", "qmc-qcbd-formplugin", new Object[0]));
        event.setCancel(true);
    }

    /**
     * Every key is cast to BasedataEdit, so a matching control of another type would throw
     * ClassCastException.
     */
    private void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        for (String fieldName : f7Name) {
            BasedataEdit f7Control = (BasedataEdit) this.getView().getControl(fieldName);
            // Any field in f7Fields with no control on this form is skipped, and no listener is
            // attached for it.
            if (null != f7Control) {
                f7Control.addBeforeF7SelectListener(form);
            }
        }

    }


    /**
     * Caller guarantees org is set; its pk is parsed via Long.parseLong, and an empty org list
     * leaves the picker without this filter.
     */
    private void checkF7Inspecorg(BeforeF7SelectEvent event) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        List<Long> deftoOrgs = OrgUnitServiceHelper.getAllToOrg("", "06", Long.parseLong(org.getPkValue().toString()), true);
        if (!deftoOrgs.isEmpty()) {
            QFilter qFilter = new QFilter("id", "in", deftoOrgs);
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * 是否启用到达日期，生产日期
     */
    private void newArrDateEnable(DynamicObject materialInfo, int rowIndex) {
        if (materialInfo == null) {
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"productdate"});
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"arrdate"});
            return;
        }
        Object selectMateriaPkId = materialInfo.getPkValue();
        // The material's own pk is used to load the bd_materialinventoryinfo record from the
        // cache.
        DynamicObject materialInvInfo = BusinessDataServiceHelper.loadSingleFromCache(selectMateriaPkId, "bd_materialinventoryinfo");
        if (null == materialInvInfo) {
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"productdate"});
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"arrdate"});
            return;
        }
        boolean enableshelflifemgr = materialInvInfo.getBoolean("enableshelflifemgr");
        // Dates follow the material's shelf-life management: enabled with it, disabled without it.
        if (enableshelflifemgr) {
            this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"productdate"});
            this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"arrdate"});
        } else {
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"productdate"});
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"arrdate"});
        }
    }
    /**
     * Limits the org picker to orgs returned by OrgUnitUtil.getHasPerOrg for the current user, app
     * and entity; a null list leaves the picker unfiltered, while an empty list still sets an
     * empty id filter.
     */
    private void applyOrgPerFilter(BeforeF7SelectEvent event){
		long userId  = UserServiceHelper.getCurrentUserId();
		String entityName = this.getView().getEntityId();
		String appId = this.getView().getFormShowParameter().getAppId();
		List<Long> orgList = OrgUnitUtil.getHasPerOrg(userId,appId, entityName);
		if(null != orgList ){
			ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
			parameter.getListFilterParameter().setFilter( new QFilter("id","in", orgList));
		}
	}
	/**
	 * Opens mpdm_qualitypanel in a new main tab, passing the calling entity, bill id and the field
	 * keys for entry, material, units and quantity in one postParam map.
	 */
	private void showQualPanel() {
		//调用质量面板
		IFormView view = getView();
		IDataModel model = getModel();
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("mpdm_qualitypanel");
		Map<String, Object> postParam = new HashMap<>(16);
		String entityId = view.getEntityId();
		postParam.put("call_entitynumber",entityId);
		postParam.put("call_type","B");
		postParam.put("call_billid",model.getValue("id"));
		postParam.put("entry_field","materialentry");
		postParam.put("material_field","materialid");
		postParam.put("unit_field","unit");
		postParam.put("baseunit_field","baseunit");
		postParam.put("qty_field","applyqty");
		// The app id comes from the entity's metadata, not from the form's show parameter as in
		// applyOrgPerFilter.
		String appId = MetadataServiceHelper.getDataEntityType(entityId).getAppId();
		postParam.put("inspect_appnumbers",appId);
		postParam.put("send_entitys",entityId);
		showParameter.getCustomParams().put("postParam",postParam);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		view.showForm(showParameter);
	}

    /**
     * Yes empties the material entry and adds one new row; Cancel puts back the business type
     * saved in the page cache; any other result does nothing.
     */
    private void callBiztypeChange(MessageBoxResult result) {
        IDataModel model = getModel();
        switch (result) {
            case Yes:
                DynamicObjectCollection matEntrys = model.getEntryEntity("materialentry");
                // Rows are deleted from last to first so the remaining rows keep their indexes
                // while the loop runs.
                for (int i = matEntrys.size() - 1; i >= 0; i--) {
                    model.deleteEntryRow("materialentry", i);
                }
                // Running NEWENTRY also passes through afterDoOperation, which disables the new
                // row's date fields.
                getView().invokeOperation(NEWENTRY);
                break;
            case Cancel:
                // The restore runs between beginInit and endInit so it is not handled as a new
                // user edit; updateCache and updateView then refresh the stored value and the
                // control.
                model.beginInit();
                model.setValue("biztype", getPageCache().get("biztypetmp"));
                model.endInit();
                model.updateCache();
                getView().updateView("biztype");
                break;
            default:
                break;
        }
    }
}
