/*
 * Fills blank names of chosen entities from their zh_CN language rows when the repair button is
 * clicked. For each entity in entityobjs the alias is looked up and a matching "_l" table name is
 * formed. One UPDATE per entity is appended to a single semicolon-separated script, which runs on
 * the qmc route. Exception text goes to errinfo_tag together with a failure tip; otherwise a
 * success tip is shown.
 */
package kd.qmc.qcbd.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 多语言字段修复
 *
 */
public class MultilanguageRepairePlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(MultilanguageRepairePlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button repair = (Button)this.getView().getControl("repair");
        repair.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IDataModel model = this.getModel();
        DynamicObjectCollection entityobjs = (DynamicObjectCollection)model.getValue("entityobjs");
        // With nothing chosen, only a tip is shown and no SQL runs.
        if(entityobjs.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要修复的实体。",
                    "MultilanguageRepairePlugin_0", "qmc-qcbd-formplugin", new Object[0]));
            return;
        }
        StringBuilder errInfo = new StringBuilder();

        String tableName = "";
        String tableLName = "";
        StringBuilder sqlStr = new StringBuilder();
        for(DynamicObject entityObj : entityobjs){
            // Reads the value at property index 2 of each selected row and uses it as the entity
            // number for the metadata lookup.
            String billnum = entityObj.getString(2);
            MainEntityType mainEntityType=MetadataServiceHelper.getDataEntityType(billnum);
            tableName = mainEntityType.getAlias();
            tableLName = tableName + "_l";
            // Only rows whose fname is null, empty or a single space are overwritten, each with
            // the fname of the zh_CN row that shares its fid; names that are already filled are
            // kept.
            sqlStr.append(String.format("update %s t1 set fname = (select t2.fname from %s t2 " +
				"where t1.fid = t2.fid and t2.flocaleid = 'zh_CN') where t1.fname is null or t1.fname = '' or t1.fname = ' '", tableName, tableLName));
            sqlStr.append(";");
        }

        try{
            // All statements go through one DB.execute call, so an exception from any of them
            // lands in the single catch below.
            DB.execute(new DBRoute("qmc"), sqlStr.toString());
        }catch (Exception e){
            errInfo.append(e.getMessage());
            logger.error(errInfo.toString());
        }

        if(errInfo.length() != 0){
            model.setValue("errinfo_tag",errInfo);
            this.getView().showTipNotification(ResManager.loadKDString("修复出错",
                    "MultilanguageRepairePlugin_1", "qmc-qcbd-formplugin", new Object[0]));
        } else{
            this.getView().showTipNotification(ResManager.loadKDString("修复成功",
                    "MultilanguageRepairePlugin_2", "qmc-qcbd-formplugin", new Object[0]));
        }

    }
}
