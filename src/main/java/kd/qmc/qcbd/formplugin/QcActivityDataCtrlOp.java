/*
 * Blocks the bdctrlchange toolbar item when any selected list row has issyspre set, and lets every
 * other item pass through unchanged.
 */
package kd.qmc.qcbd.formplugin;

import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 质检活动-数据控制策略列表插件类
 */
public class QcActivityDataCtrlOp extends AbstractListPlugin {
	
	 @Override  
     public void beforeItemClick(BeforeItemClickEvent evt) { 
		 String itemkey = evt.getItemKey();
		 if ("bdctrlchange".equals(itemkey)) {
			 BillList billList = this.getControl("billlistap");
		     ListSelectedRowCollection rows = billList.getSelectedRows();
		     // The issyspre and number values checked below are read from this result, which is
		     // built from the list's own fields.
		     QueryResult rowsResult = billList.getSelectedRowDatas(billList.getListFields(), rows);
		     DynamicObjectCollection rowsData = rowsResult.getCollection();
		     
		     DynamicObject rData;
		     Iterator<DynamicObject> iterator = rowsData.iterator();
	        	while (iterator.hasNext()) {
	        		rData = iterator.next();
		        	Boolean selSysPre = rData.getBoolean("issyspre");
		        	// Stops at the first preset row: a tip naming its number is shown and the
		        	// click is cancelled, so the strategy change does not proceed. With no preset
		        	// rows the click goes ahead.
		        	if (selSysPre) {
			          this.getView().showTipNotification(String.format(ResManager.loadKDString("%s为系统预置数据，不允许变更控制策略。",
		             "QcActivityDataCtrlOp_1", "qmc-qcbd-formplugin", new Object[0]), rData.getString("number")));
		             evt.setCancel(true);
		             return;
		        	}
	        	}
		     }
	     }
}
