/*
 * Sets the biztype field of the qcbd_biztype records for one chosen entity to one chosen business
 * type. initParam copies the page's entity number and business type pk into the parameters.
 * validData rejects a blank entity or a missing business type before the base emptiness check, and
 * repair writes the pk into each loaded record.
 */
package kd.qmc.qcbd.formplugin.repairtool.task;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.qmc.qcbd.common.util.DynamicObjDataUtil;

/**
 * 业务类型修复：所选实体的质检业务类型（qcbd_biztype）取所选的业务类型
 */
public class RepaireBizTypeTask extends AbstractRepaireTask {

    @Override
    public void initParam(IFormView view, Map<String, Object> params) {
        DynamicObject entity = DynamicObjDataUtil.getDataModelDynamicObjectData(view.getModel(), "entity");
        DynamicObject bizType = DynamicObjDataUtil.getDataModelDynamicObjectData(view.getModel(), "biztype");
        // A missing entity becomes an empty string, not null, so the blank check in validData
        // catches it; a missing business type stays null.
        params.put("entity", entity == null ? "" : entity.getString("number"));
        params.put("biztype", bizType == null ? null : bizType.getPkValue());
    }

    @Override
    public String validData(Map<String, Object> params) {
        if (StringUtils.isBlank((String) params.get("entity"))) {
            return ResManager.loadKDString("请选择实体。", "RepaireBizTypeTask_0", SYSTEMTYPE, new Object[0]);
        }
        if (params.get("biztype") == null) {
            return ResManager.loadKDString("请选择业务类型。", "RepaireBizTypeTask_1", SYSTEMTYPE, new Object[0]);
        }
        // Data is loaded for the base check only when both selections are present.
        return super.validData(params);
    }

    @Override
    protected List<DynamicObject> loadRepairData(Map<String, Object> params) {
        QFilter filter = new QFilter("entityobject.number", "=", params.get("entity"));
        // In by-bill mode, loadData also requires entryobjectid to be qcbd_biztype, or the list is
        // empty.
        return Arrays.asList(loadData("qcbd_biztype", "id,entityobject,biztype", params, filter));
    }

    @Override
    protected void repair(List<DynamicObject> data, Map<String, Object> params) {
        for (DynamicObject bizType : data) {
            bizType.set("biztype", params.get("biztype"));
        }
    }
}
