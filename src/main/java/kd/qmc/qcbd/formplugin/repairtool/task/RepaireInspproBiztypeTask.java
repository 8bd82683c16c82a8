/*
 * Moves inspection schemes (qcbd_inspectpro) whose old biztype equals the chosen combo value onto
 * a chosen standard business type, stored in biztypeid. It also records the pair in the
 * business-type mapping config that the inspect-config repair reads. repair saves that config
 * itself, while the schemes are saved afterwards by the base execute. initParam and validData make
 * sure both selections are present before the base emptiness check.
 */
package kd.qmc.qcbd.formplugin.repairtool.task;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.qmc.qcbd.common.util.DynamicObjDataUtil;

/**
 * 检验方案业务类型修复：旧检验业务类型为所选值的检验方案取所选的标准业务类型，并记入检验业务类型映射
 */
public class RepaireInspproBiztypeTask extends AbstractRepaireTask {

    @Override
    public void initParam(IFormView view, Map<String, Object> params) {
        // The combo selection is kept as its string value, and the standard business type as its
        // pk.
        params.put("biztype_combo", DynamicObjDataUtil.getDataModelStringData(view.getModel(), "biztype_combo"));
        DynamicObject bizTypePro = DynamicObjDataUtil.getDataModelDynamicObjectData(view.getModel(), "biztype_pro");
        params.put("biztype_pro", bizTypePro == null ? null : bizTypePro.getPkValue());
    }

    @Override
    public String validData(Map<String, Object> params) {
        if (StringUtils.isBlank((String) params.get("biztype_combo"))) {
            return ResManager.loadKDString("请选择检验业务类型。", "RepaireInspproBiztypeTask_0", SYSTEMTYPE, new Object[0]);
        }
        if (params.get("biztype_pro") == null) {
            return ResManager.loadKDString("请选择标准业务类型。", "RepaireInspproBiztypeTask_1", SYSTEMTYPE, new Object[0]);
        }
        return super.validData(params);
    }

    @Override
    protected List<DynamicObject> loadRepairData(Map<String, Object> params) {
        // Schemes are picked by the old biztype string; in by-bill mode, only the selected
        // qcbd_inspectpro ids are used.
        return Arrays.asList(loadData("qcbd_inspectpro", "id,biztype,biztypeid", params, new QFilter("biztype", "=", params.get("biztype_combo"))));
    }

    @Override
    protected void repair(List<DynamicObject> data, Map<String, Object> params) {
        for (DynamicObject inspectPro : data) {
            inspectPro.set("biztypeid", params.get("biztype_pro"));
        }
        DynamicObject reflex = loadBizTypeReflex();
        DynamicObjectCollection rows = reflex.getDynamicObjectCollection("entryentity");
        // The first mapping row with the same attrkey is reused, and a row is appended only when
        // there is none, so each run leaves one row per combo value unless duplicates already
        // existed.
        Optional<DynamicObject> row = rows.stream()
                .filter(p -> StringUtils.equals(p.getString("attrkey"), (String) params.get("biztype_combo"))).findFirst();
        DynamicObject reflexRow = row.isPresent() ? row.get() : rows.addNew();
        reflexRow.set("attrkey", params.get("biztype_combo"));
        // attrvalue is written as the pk's string form; the inspect-config repair reads it back
        // with getLong.
        reflexRow.set("attrvalue", String.valueOf(params.get("biztype_pro")));
        // The config is saved here, before execute saves the schemes, so the mapping is already
        // stored if the later scheme save throws.
        SaveServiceHelper.save(new DynamicObject[]{reflex});
    }
}
