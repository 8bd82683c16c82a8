/*
 * After an import, checks the bill header and each material row, then cancels the import with
 * error messages grouped by row. afterImportData builds one sorted map from row index to messages.
 * checkHead puts header errors under key 0, and checkMatEntry then adds each row's errors under
 * that row's index. Because of this, header errors and first-row errors share key 0 and are merged
 * into one list. When a row's material quality config passes its checks, checkMatEntry also sets
 * materialid on that row from the config's masterid.
 */
package kd.qmc.qcbd.formplugin.urgentpass;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.qmc.qcbd.business.commonmodel.util.ImportUtil;
import kd.qmc.qcbd.common.util.DataImportUtil;
import kd.qmc.qcbd.common.util.DynamicObjDataUtil;

/**
 * 特采导入通用
 */
public class UrgentPassImportCommon extends AbstractBillPlugIn {

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);

        // TreeMap keeps the row keys in ascending order, so cancel messages are set row by row.
        Map<Integer, List<String>> erMap = new TreeMap<>();

        //检查单据头
        checkHead(erMap);
        //检查物料分录
        checkMatEntry(e, erMap);

        //错误数据写入对应行
        for (Map.Entry<Integer, List<String>> err : erMap.entrySet()) {
            // setCancel runs once for each key, so the import is cancelled whenever any check
            // recorded at least one message.
            e.setCancelMessages(0, err.getKey(), err.getValue());
            e.setCancel(true);
        }
    }

    /**
     * 检查单据头是否合法
     *
     * @param erMap 错误信息
     */
    private void checkHead(Map<Integer, List<String>> erMap) {
        IDataModel model = this.getModel();
        List<String> headErrList = new ArrayList(32);
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (!ImportUtil.available(org)) {
            headErrList.add(ResManager.loadKDString("申请组织不可用。", "UrgentPassImportCommon_0", "qmc-qcbd-formplugin", new Object[0]));
        }

        DynamicObject inspecorg = (DynamicObject) model.getValue("inspectorg");
        if (!ImportUtil.available(inspecorg)) {
            headErrList.add(ResManager.loadKDString("质检组织不可用。", "UrgentPassImportCommon_1", "qmc-qcbd-formplugin", new Object[0]));
        }
        Date applyDate = (Date) model.getValue("applytime");
        // A missing apply time is not reported; only a date present and rejected by
        // DataImportUtil.dateCheck adds an error.
        if (applyDate != null && !DataImportUtil.dateCheck(applyDate)) {
            headErrList.add(ResManager.loadKDString("申请时间超出范围。", "UrgentPassImportCommon_2", "qmc-qcbd-formplugin", new Object[0]));
        }
        DynamicObject applyuser = (DynamicObject)model.getValue("applyuser");
        // The applicant fails either when ImportUtil.available rejects it or when its isforbidden
        // flag is true; the null guard keeps getBoolean off a missing value.
        if (!ImportUtil.available(applyuser) || (applyuser != null && applyuser.getBoolean("isforbidden"))) {
            headErrList.add(ResManager.loadKDString("申请人非可用", "UrgentPassImportCommon_3", "qmc-qcbd-formplugin", new Object[0]));
        }
        if (!headErrList.isEmpty()) {
            erMap.put(0, headErrList);
        }
    }


    /**
     * 检查物料信息合法性
     *
     * @param e     导入事件参数
     * @param erMap 错误信息
     */
    private void checkMatEntry(ImportDataEventArgs e, Map<Integer, List<String>> erMap) {
        IDataModel model = getModel();
        DynamicObject biztype = (DynamicObject) model.getValue("biztype");
        DynamicObjectCollection entrys = model.getEntryEntity("materialentry");
        DynamicObject orgObj = DynamicObjDataUtil.getDataModelDynamicObjectData(model, "org");
        Map<Long, Set<Long>> matrialCfgInfos = new HashMap<>(16);
        if (null != orgObj) {
            // Without an application org the lookup map stays empty, and that empty map is what
            // matCfgCheck receives for every row.
            matrialCfgInfos = ImportUtil.getMatrialCfgInfos(entrys, "materialcfg", orgObj.getLong("id"));
        }
        // An import with no material rows adds no row errors, leaving only header errors, if any.
        if (entrys == null || entrys.isEmpty()) {
            return;
        }
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            List<String> entryErrList = new ArrayList<>(32);
            BigDecimal qty = entry.getBigDecimal("qty");
            // Zero and negative quantities are both rejected, since the test is compareTo <= 0.
            if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                entryErrList.add(ResManager.loadKDString("物料信息的数量应大于0。", "UrgentPassImportCommon_4", "qmc-qcbd-formplugin", new Object[0]));
            }
            DynamicObject materialcfg = entry.getDynamicObject("materialcfg");
            if (Objects.isNull(materialcfg) || !ImportUtil.available(materialcfg)) {
                entryErrList.add(ResManager.loadKDString("物料质检信息不可用。", "UrgentPassImportCommon_5", "qmc-qcbd-formplugin", new Object[0]));
            } else {
                // Checks run in order: configured for this business type, then status "C". Only a
                // config that passes both writes its masterid into materialid, which the unit
                // checks below then read.
                if (!ImportUtil.matCfgCheck(materialcfg, biztype, matrialCfgInfos)) {
                    entryErrList.add(ResManager.loadKDString("该物料未配置物料质检信息。", "UrgentPassImportCommon_6", "qmc-qcbd-formplugin", new Object[0]));
                } else if (!"C".equals(materialcfg.getString("status"))) {
                    entryErrList.add(ResManager.loadKDString("物料质检信息未审核。", "UrgentPassImportCommon_7", "qmc-qcbd-formplugin", new Object[0]));
                } else {
                    entry.set("materialid", materialcfg.getDynamicObject("masterid"));
                }
            }
            DynamicObject materialId = entry.getDynamicObject("materialid");
            DynamicObject unit = entry.getDynamicObject("unit");
            if (!ImportUtil.available(unit)) {
                entryErrList.add(ResManager.loadKDString("单位非可用", "UrgentPassImportCommon_8", "qmc-qcbd-formplugin", new Object[0]));
            }
            // A unit entered without a material is an error; once a material exists, the unit must
            // belong to it.
            if (materialId == null && unit != null) {
                entryErrList.add(ResManager.loadKDString("请先选择物料，再输入单位。", "UrgentPassImportCommon_9", "qmc-qcbd-formplugin", new Object[0]));
            } else if (materialId != null && unit != null) {
                DynamicObject baseunit = materialId.getDynamicObject("baseunit");
                QFilter qFilter = new QFilter("materialid", "=", materialId.getPkValue());
                // The allowed units are the measure units listed in bd_multimeasureunit for this
                // material, plus its base unit. For example, with base unit 10 and listed units 20
                // and 30, unit 40 is rejected and unit 10 passes.
                Map<Object, DynamicObject> measureUnits = BusinessDataServiceHelper.loadFromCache("bd_multimeasureunit", "measureunitid", new QFilter[]{qFilter});
                List<Long> unitIds = measureUnits.values().stream().map((o) -> {
                    return o.getDynamicObject("measureunitid").getLong("id");
                }).collect(Collectors.toList());
                unitIds.add(baseunit.getLong("id"));
                if (!unitIds.contains(unit.getLong("id"))) {
                    entryErrList.add(ResManager.loadKDString("物料无法选择该单位。", "UrgentPassImportCommon_10", "qmc-qcbd-formplugin", new Object[0]));
                }
            }
            if (!entryErrList.isEmpty()) {
                // Row 0 may already hold header errors, so this row's messages are appended
                // instead of replacing them.
                List<String> list = erMap.get(i);
                if (list == null) {
                    erMap.put(i, entryErrList);
                } else {
                    list.addAll(entryErrList);
                }
            }
        }
    }
}
