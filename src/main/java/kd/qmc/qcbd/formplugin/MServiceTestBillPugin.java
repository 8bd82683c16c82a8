/*
 * Sends a batch of inspection lookups to a quality service and shows the reply, as a test form.
 * When the sendrequest operation runs, each grid row's material, inspecting organisation, business
 * type and supplier are reduced to master ids or a number. Each row becomes a JSON object keyed by
 * a dash-joined id, and the whole map is passed to MaterialInspectService.isNeedInspectBat. The
 * business-type picker gets a filter added before it opens.
 */
package kd.qmc.qcbd.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 质检服务调试插件类
 * 
 * */
public class MServiceTestBillPugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit f7Control = (BasedataEdit)this.getView().getControl("biztype");
		if (null != f7Control) {
			// Hooks this plugin into the biztype picker so beforeF7Select can add its filter; the
			// null check keeps registration from failing on a form without that control.
			f7Control.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {

		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();

		List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();

		String fieldName = e.getProperty().getName();

		switch (fieldName) {
			case "biztype":
				// Restricts the picker list to business types whose domain field equals "8".
				qFilters.add(new QFilter("domain", "=", "8"));
				break;
			default:
				break;
		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		IDataModel model = this.getModel();
		FormOperate op = (FormOperate) args.getSource();
		if ("sendrequest".equals(op.getOperateKey())) {
			this.inspectMService(model);
		}
	}

	/**
	 * 质检服务接口
	 * **/
	private void inspectMService(IDataModel model) {
		DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
		
		// With no rows, the message is written to respmsg and no service call is made.
		if (entryEntity.isEmpty()) {
			model.setValue("respmsg", ResManager.loadKDString("请求参数不合法，请重新输入。",
					"MServiceTestBillPugin_0", "qmc-qcbd-formplugin", new Object[0]));
			return;
		}
		
		Map<String, JSONObject> reqMap = new HashMap<>(entryEntity.getRowCount());
		// Rows that produce the same id overwrite each other, so the map holds one object per
		// distinct combination.
		entryEntity.stream().forEach(x -> this.buidReqObj(reqMap,x));
		
		
		// The service is reached by app and service name through DispatchServiceHelper, and the
		// string form of its result is written to respmsg.
		model.setValue("respmsg",
				DispatchServiceHelper.invokeBizService("qmc", "qcbd", "MaterialInspectService",//调用服务
                "isNeedInspectBat", new Object[] {reqMap}).toString());
	}

	/**
	 * 组装参数
	 * **/
	private void buidReqObj(Map<String, JSONObject> reqMap, DynamicObject x) {
		JSONObject reqObj = new JSONObject();
		Object materialId = x.get("materialid");
		Object inspectOrgId = x.get("inspectorgid");
		Object bizType = x.get("biztype");
		Object supplierId = x.get("supplierid");
		
		// Referenced materials, organisations and suppliers are reduced to their masterid and the
		// business type to its number; an empty reference stays null in the JSON.
		reqObj.put("materialId", null == materialId ? null : ((DynamicObject) materialId).get("masterid"));
		reqObj.put("inspectOrgId", null == inspectOrgId ? null : ((DynamicObject) inspectOrgId).get("masterid"));
		reqObj.put("bizType", null == bizType ? null : ((DynamicObject) bizType).get("number"));
		reqObj.put("supplierId", null == supplierId ? null : ((DynamicObject) supplierId).get("masterid"));
		reqMap.put(buildId(reqObj), reqObj);
	}

	/**
	 * 组装id
	 * **/
	private String buildId(JSONObject reqObj) {
		StringBuilder sb = new StringBuilder();
		sb.append(null == reqObj.get("materialId") ? "0" : reqObj.get("materialId"));
		sb.append("-");
		sb.append(null == reqObj.get("inspectOrgId") ? "0" : reqObj.get("inspectOrgId"));
		sb.append("-");
		sb.append(null == reqObj.get("bizType") ? "0" : reqObj.get("bizType"));
		sb.append("-");
		sb.append(null == reqObj.get("supplierId") ? "0" : reqObj.get("supplierId"));
		return sb.toString();
	}

}
