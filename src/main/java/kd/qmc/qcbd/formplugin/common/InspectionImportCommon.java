/*
 * Validates a quality-inspection bill right after its data is imported and cancels the import with
 * per-row messages when any rule fails. afterImportData reads the business type once, then runs
 * header checks and material-entry checks against one shared map. That map, keyed by spreadsheet
 * row index, holds the messages. Header messages go under key 0. Each material row is reported at
 * its own index plus an offset for the extra sheet rows taken by earlier rows' sample and
 * inspection sub-entries. Only validMatEntry turns the map into cancel messages, so validHead must
 * run first.
 */
package kd.qmc.qcbd.formplugin.common;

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
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.qmc.qcbd.business.commonmodel.helper.LotNumberHelper;
import kd.qmc.qcbd.business.commonmodel.util.ImportUtil;
import kd.qmc.qcbd.business.helper.inspectexecute.InspectCkvalHelper;
import kd.qmc.qcbd.common.util.DataImportUtil;
import kd.qmc.qcbd.common.util.DynamicObjDataUtil;
import kd.qmc.qcbd.common.util.UserUtil;

/**
 * @description:质检单导入数据校验
 */
public class InspectionImportCommon extends AbstractBillPlugIn {

    /**
     * Property key of the header's inspection organization, read both as a model value and as a
     * referenced object.
     */
    private static final String ORG = "org";
    /**
     * Resource project name passed to every ResManager.loadKDString call so the localized messages
     * resolve.
     */
    private static final String SYSTEM_TYPE = "qmc-qcbd-formplugin";

    /**
     * Hooks the platform's post-import event: the business type is read once and shared by both
     * checks, and header checks run before material checks, because validMatEntry emits everything
     * collected, including header messages, as cancel messages.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // Keeps the base plugin's import handling before any validation runs.
        super.afterImportData(e);
        DynamicObject biztype = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "biztype");
        // TreeMap keeps row indexes in ascending order, so the cancel messages emitted at the end
        // come out sorted by sheet row.
        Map<Integer, List<String>> errInfo = new TreeMap<>();
        // 检验单据头
        validHead(errInfo, biztype);
        // 检验物料分录
        validMatEntry(e, errInfo, biztype);
    }

    /**
     * 检验单据头
     *
     * @param errInfo
     */
    private void validHead(Map<Integer, List<String>> errInfo, DynamicObject biztype) {

        // Header rules only collect messages here; nothing is cancelled until validMatEntry
        // finishes.
        IDataModel model = this.getModel();
        List<String> errInfoList = new ArrayList<>(32);

        // 检验完成日期不能超出范围
        Date inspeenddate = (Date) model.getValue("inspeenddate");
        // A missing completion date is not reported; only a present date that
        // DataImportUtil.dateCheck rejects is.
        if (inspeenddate != null && !DataImportUtil.dateCheck(inspeenddate)) {
            errInfoList.add(ResManager.loadKDString("检验完成日期超出范围。", "InspectionImportCommon_0", SYSTEM_TYPE, new Object[0]));
        }

        // 业务类型需与质检事务类型匹配
        DynamicObject transactype = DynamicObjDataUtil.getDataModelDynamicObjectData(model,
                "transactype");
        // The match is checked only when both values are present; either one missing skips the
        // rule silently.
        if (null != biztype && null != transactype) {
            DynamicObject transactypeBizType = transactype.getDynamicObject("biztypeid");
            // A transaction type with no business type of its own counts as a mismatch, as does
            // one whose business type has a different primary key.
            if (null == transactypeBizType || !Objects.equals(biztype.getPkValue(), transactypeBizType.getPkValue())) {
                errInfoList
                    .add(ResManager.loadKDString("业务类型与质检事务类型不匹配。", "InspectionImportCommon_43", SYSTEM_TYPE, new Object[0]));
            }
        }

        if (!errInfoList.isEmpty()) {
            // Header messages sit at index 0, the same index as the first material row, so that
            // row's messages are later appended to this list rather than replacing it.
            errInfo.put(0, errInfoList);
        }
    }

    /**
     * 校验物料分录
     *
     * @param e
     * @param errInfo
     * @param biztype
     */
    private void validMatEntry(ImportDataEventArgs e, Map<Integer, List<String>> errInfo, DynamicObject biztype) {
        // Every rule for a row is checked in turn, so one row can collect several messages.
        IDataModel model = this.getModel();
        // Passed into each UserUtil.getQualityOrgUserByOrgid call across all rows of this import.
        Map<Long, List<Long>> orgUserCacheMap = new HashMap<>(10);
        // Passed into every ImportUtil.countBaseQty call for the whole import.
        Map<String, DynamicObject> unitCacheMap = new HashMap<>(10);

        DynamicObjectCollection entryEntity = model.getEntryEntity("matintoentity");
        // The header organization scopes the set of already-entered material quality
        // configurations.
        DynamicObject orgObj = DynamicObjDataUtil.getDataModelDynamicObjectData(model, ORG);
        // 已录入的组织质检方案
        Map<Long, Set<Long>> matrialCfgInfos = new HashMap<>(16);
        // With no header organization the map stays empty and is still passed to matCfgCheck for
        // every row.
        if (null != orgObj) {
            matrialCfgInfos = ImportUtil.getMatrialCfgInfos(entryEntity, "materialcfg", orgObj.getLong("id"));
        }
        // For an empty entry no row is checked, but the loop at the end still reports any header
        // messages.
        if (entryEntity != null && !entryEntity.isEmpty()) {
            // Counts material rows only; extraRowOffset adds the extra sheet rows taken by sample
            // or inspection sub-rows.
            int matRowIndex = 0;
            int extraRowOffset = 0;

            for (DynamicObject matRow : entryEntity) {
                // Collects this row's messages; they are merged into errInfo only after every
                // check has run.
                List<String> matErrList = new ArrayList<>(32);
                // 判读导入的数据是否合理
                boolean importLegal = true;
                // 检验物料数量
                BigDecimal materialqty = matRow.getBigDecimal("materialqty");
                // Zero is rejected as well as negatives, so a quantity of 0 fails here.
                if (materialqty.compareTo(BigDecimal.ZERO) <= 0) {
                    matErrList.add(ResManager.loadKDString("物料信息数量应大于0。", "InspectionImportCommon_1", SYSTEM_TYPE, new Object[0]));
                    importLegal = false;
                }

                // 检验物料可用
                DynamicObject materialcfg = matRow.getDynamicObject("materialcfg");
                // Only the first failing rule in this chain is reported. Only a configuration that
                // is available, matches the business type and has status "C" fills the material
                // from the configuration's master record.
                if (!ImportUtil.available(materialcfg)) {
                    matErrList.add(ResManager.loadKDString("物料的质检信息不可用。", "InspectionImportCommon_2", SYSTEM_TYPE, new Object[0]));

                    importLegal = false;
                } else if (!ImportUtil.matCfgCheck(materialcfg, biztype, matrialCfgInfos)) {
                    matErrList.add(ResManager.loadKDString("该物料未配置物料质检信息。", "InspectionImportCommon_3", SYSTEM_TYPE, new Object[0]));

                    importLegal = false;
                    // 检验物料未审核
                } else if (!"C".equals(materialcfg.getString("status"))) {
                    matErrList.add(ResManager.loadKDString("物料质检信息尚未审核。", "InspectionImportCommon_4", SYSTEM_TYPE, new Object[0]));

                    importLegal = false;
                } else {
                    // Overwrites whatever material was imported, so later checks see the
                    // configuration's material.
                    matRow.set("materialid", materialcfg.getDynamicObject("masterid"));
                }

                // 获取物料
                DynamicObject materialid = matRow.getDynamicObject("materialid");
                // A missing material blocks base-quantity calculation without a message of its
                // own.
                if (materialid == null) {
                    importLegal = false;
                }

                // 检验单位
                DynamicObject unitfield = matRow.getDynamicObject("unitfield");
                // Marks the row illegal so base quantities are not computed with an unusable unit.
                if (!ImportUtil.available(unitfield)) {
                    matErrList.add(ResManager.loadKDString("单位非可用", "InspectionImportCommon_5", SYSTEM_TYPE, new Object[0]));

                    importLegal = false;
                }

                // 先选择物料，再输入单位
                if (materialid == null && unitfield != null) {
                    matErrList.add(ResManager.loadKDString("请先选择物料，再输入单位。", "InspectionImportCommon_6", SYSTEM_TYPE, new Object[0]));

                    importLegal = false;
                }
                // 检验单位和物料是否匹配
                else if (materialid != null && unitfield != null) {
                    // 检验主单位
                    DynamicObject baseunit = materialid.getDynamicObject("baseunit");

                    // 检验辅助单位
                    QFilter qFilter = new QFilter("materialid", "=", materialid.getPkValue());
                    // The allowed units are the material's multi-measure units plus its base unit.
                    // For example, auxiliary units 11 and 12 with base unit 10 reject an imported
                    // unit 13.
                    Map<Object, DynamicObject> measureUnits =
                            BusinessDataServiceHelper.loadFromCache("bd_multimeasureunit", "measureunitid", new QFilter[] {qFilter});
                    List<Long> unitIds =
                            measureUnits.values().stream().map(measureUnit -> measureUnit.getDynamicObject("measureunitid").getLong("id"))
                                    .collect(Collectors.toList());
                    // 加上物料对应的主单位
                    unitIds.add(baseunit.getLong("id"));
                    // 校验导入的物料单位是否在这些单位内
                    if (!unitIds.contains(unitfield.getLong("id"))) {
                        // An imported unit outside that list also stops the base-quantity
                        // calculation.
                        matErrList.add(ResManager.loadKDString("物料无法选择该单位。", "InspectionImportCommon_7", SYSTEM_TYPE, new Object[0]));

                        importLegal = false;
                    }

                }
                // 单位为空，不进行后续运算
                if (unitfield == null) {
                    // A missing unit blocks the calculation without adding a message.
                    importLegal = false;
                }
                // 导入的数据合理，并且单位、数量都不为空时，计算基本数量
                if (importLegal) {
                    // The base quantity is computed only when material, unit and quantity all
                    // passed; otherwise "baseqty" keeps its imported value.
                    ImportUtil.countBaseQty(matRow, materialid, unitfield, materialqty, "baseqty", unitCacheMap);
                }
                // 检验仓库
                DynamicObject warehouse = matRow.getDynamicObject("warehouse");
                if (!ImportUtil.available(warehouse)) {
                    matErrList.add(ResManager.loadKDString("仓库非可用", "InspectionImportCommon_8", SYSTEM_TYPE, new Object[0]));

                }
                // 检验仓位
                DynamicObject location = matRow.getDynamicObject("location");
                // Location rules run only when a location is given and stop at the first failure:
                // disabled, then no warehouse, then not a location of that warehouse.
                if (location != null) {
                    if (!location.getBoolean("enable")) {
                        matErrList.add(ResManager.loadKDString("仓位非可用", "InspectionImportCommon_9", SYSTEM_TYPE, new Object[0]));

                    } else if (warehouse == null) {
                        matErrList.add(ResManager.loadKDString("请选择当前行的仓库。", "InspectionImportCommon_10", SYSTEM_TYPE, new Object[0]));

                    } else if (!ImportUtil.locationCheck(warehouse, location)) {
                        matErrList.add(ResManager.loadKDString("仓库无法选择该仓位。", "InspectionImportCommon_11", SYSTEM_TYPE, new Object[0]));

                    }
                }
                // 检验批号
                String lotnumber = matRow.getString("lotnumber");
                // A blank lot number is skipped; a non-blank one needs a material with lot numbers
                // enabled.
                if (lotnumber != null && !"".equals(lotnumber)) {
                    if (materialid == null) {
                        matErrList.add(ResManager.loadKDString("请先选择物料，再输入批号。", "InspectionImportCommon_12", SYSTEM_TYPE, new Object[0]));

                    } else if (!LotNumberHelper.lotnumberCheck(materialid)) {
                        matErrList.add(ResManager.loadKDString("物料未启用批号。", "InspectionImportCommon_13", SYSTEM_TYPE, new Object[0]));

                    }
                }

                // 检验抽样方案
                DynamicObject sampscheme = matRow.getDynamicObject("sampscheme");
                if (!ImportUtil.available(sampscheme)) {
                    matErrList.add(ResManager.loadKDString("抽样方案不可用。", "InspectionImportCommon_14", SYSTEM_TYPE, new Object[0]));

                }

                // 检验检验标准
                DynamicObject inspectionstd = matRow.getDynamicObject("inspectionstd");
                if (!ImportUtil.available(inspectionstd)) {
                    matErrList.add(ResManager.loadKDString("检验标准不可用。", "InspectionImportCommon_15", SYSTEM_TYPE, new Object[0]));

                }
                // 检验申请组织
                ImportUtil.orgDealCache(e, matRowIndex, matRow, "matintoentity", "supplyorg");
                // The organization is read only after orgDealCache has been given this row and
                // field, so any value it writes to the row is what gets checked.
                DynamicObject supplyorg = matRow.getDynamicObject("supplyorg");
                if (!ImportUtil.available(supplyorg)) {
                    matErrList.add(ResManager.loadKDString("申请组织不可用。", "InspectionImportCommon_16", SYSTEM_TYPE, new Object[0]));

                }
                // 检验申请部门
                ImportUtil.orgDealCache(e, matRowIndex, matRow, "matintoentity", "supplydep");
                DynamicObject supplydep = matRow.getDynamicObject("supplydep");
                // A department fails when it is not available or when its unit organization is
                // frozen; the pk is parsed through its string form into a long.
                if (!ImportUtil.available(supplydep)
                        || (supplydep != null && ImportUtil.unitOrgIsFreeze(Long.parseLong(supplydep.getPkValue().toString())))) {
                    matErrList.add(ResManager.loadKDString("申请部门不可用。", "InspectionImportCommon_17", SYSTEM_TYPE, new Object[0]));

                }

                // 申请组织和申请部门
                if (supplyorg != null && supplydep != null) {
                    // The delegation check uses the administrative organizations that getAllToOrg
                    // returns for the requesting organization; a null or empty list skips the
                    // check.
                    List<Long> deptids = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
                            OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), (Long) supplyorg.getPkValue(), false);
                    // 行政委托属性
                    if (deptids != null && !deptids.isEmpty() && !deptids.contains(supplydep.getPkValue())) {
                        matErrList.add(ResManager.loadKDString("申请部门不是申请组织所委托的行政组织。", "InspectionImportCommon_18", SYSTEM_TYPE,
                                new Object[0]));

                    }
                }

                // 检验申请人
                DynamicObject proposer = matRow.getDynamicObject("proposer");
                // A person is rejected when not available or when flagged "isforbidden".
                if (!ImportUtil.available(proposer)
                        || (proposer != null && proposer.getBoolean("isforbidden"))) {
                    matErrList.add(ResManager.loadKDString("申请人非可用", "InspectionImportCommon_19", SYSTEM_TYPE, new Object[0]));

                }
                // 检验质检部门

                ImportUtil.orgDealCache(e, matRowIndex, matRow, "matintoentity", "insdepartment");
                // Read after orgDealCache for the same reason as the requesting organization.
                DynamicObject insdepartment = matRow.getDynamicObject("insdepartment");
                if (!ImportUtil.available(insdepartment)
                        || (insdepartment != null && ImportUtil.unitOrgIsFreeze(Long.parseLong(insdepartment.getPkValue().toString())))) {
                    matErrList.add(ResManager.loadKDString("质检部门不可用。", "InspectionImportCommon_20", SYSTEM_TYPE, new Object[0]));

                }

                // 检验质检组织和质检部门
                Object orgValue = model.getValue(ORG);
                // The inspection organization comes from the header model, not the row, so every
                // row is checked against the same organization.
                if (orgValue == null && insdepartment != null) {
                    matErrList.add(ResManager.loadKDString("请先选择质检组织，再选择质检部门。", "InspectionImportCommon_21", SYSTEM_TYPE, new Object[0]));

                } else if (orgValue != null && insdepartment != null) {
                    List<Long> deptids = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
                            OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), (Long) ((DynamicObject) orgValue).getPkValue(), false);
                    // 行政委托属性
                    if (deptids != null && !deptids.isEmpty() && !deptids.contains(insdepartment.getPkValue())) {
                        // The same delegation test as for the requesting department, applied to
                        // the header inspection organization.
                        matErrList.add(ResManager.loadKDString("质检部门不是质检组织所委托的行政组织。", "InspectionImportCommon_22", SYSTEM_TYPE,
                                new Object[0]));

                    }
                }

                // 检验质检员
                DynamicObject subinspector = matRow.getDynamicObject("subinspector");
                if (!ImportUtil.available(subinspector)
                        || (subinspector != null && subinspector.getBoolean("isforbidden"))) {
                    // Same availability and forbidden-flag test as for the proposer.
                    matErrList.add(ResManager.loadKDString("质检员非可用", "InspectionImportCommon_23", SYSTEM_TYPE, new Object[0]));

                }

                // 质检员和质检组织
                if (orgValue == null && subinspector != null) {
                    // An inspector with no header organization cannot be matched to a business
                    // group, so only an ordering message is given.
                    matErrList.add(ResManager.loadKDString("请先选择质检组织，再选择质检员。", "InspectionImportCommon_24", SYSTEM_TYPE, new Object[0]));

                } else if (orgValue != null && subinspector != null) {
                    // Lists the user ids of the header organization's quality business group; ids
                    // are compared as longs parsed from the pk string.
                    List<Long> orgUserIds = UserUtil
                        .getQualityOrgUserByOrgid(Long.parseLong(((DynamicObject) orgValue).getPkValue().toString()), orgUserCacheMap);
                    if (!orgUserIds.contains(Long.parseLong(subinspector.getPkValue().toString()))) {
                        matErrList.add(ResManager.loadKDString("质检员不在质检业务组内。", "InspectionImportCommon_25", SYSTEM_TYPE, new Object[0]));

                    }

                }
                // 合格数不能超过数量
                boolean qtyLegal = true;
                // The quantity checks are independent, so a row can receive several of these
                // messages at once.
                BigDecimal qualiqty = matRow.getBigDecimal("qualiqty");
                if (qualiqty.compareTo(materialqty) > 0) {
                    matErrList.add(ResManager.loadKDString("合格数应小于等于数量。", "InspectionImportCommon_26", SYSTEM_TYPE, new Object[0]));

                    qtyLegal = false;
                }
                // 合格数不能为负
                if (qualiqty.compareTo(BigDecimal.ZERO) < 0) {
                    matErrList.add(ResManager.loadKDString("合格数不能为负数。", "InspectionImportCommon_27", SYSTEM_TYPE, new Object[0]));

                    qtyLegal = false;
                }
                //不合格数不能超过数量
                BigDecimal unqualiqty = matRow.getBigDecimal("unqualiqty");
                if (unqualiqty.compareTo(materialqty) > 0) {
                    matErrList.add(ResManager.loadKDString("不合格数应小于等于数量。", "InspectionImportCommon_28", SYSTEM_TYPE, new Object[0]));

                    qtyLegal = false;
                }
                // 不合格数不能为负
                if (unqualiqty.compareTo(BigDecimal.ZERO) < 0) {
                    matErrList.add(ResManager.loadKDString("不合格数不能为负数。", "InspectionImportCommon_29", SYSTEM_TYPE, new Object[0]));

                    qtyLegal = false;
                }
                //合格数+不合格数！=数量
                if (materialqty.compareTo(qualiqty.add(unqualiqty)) != 0) {
                    matErrList.add(ResManager.loadKDString("合格数与不合格数总和不等于检验数量。", "InspectionImportCommon_30", SYSTEM_TYPE,
                            new Object[0]));

                    qtyLegal = false;
                }
                // 导入的数据合理时，计算基础合格数和基础不合格数
                if (importLegal && qtyLegal) {
                    ImportUtil.countBaseQty(matRow, materialid, unitfield, qualiqty, "basequaliqty", unitCacheMap);
                    ImportUtil.countBaseQty(matRow, materialid, unitfield, unqualiqty, "baseunqlyqty", unitCacheMap);
                }

                // 抽样合格数不能小于0
                boolean sampQtyLegal = true;
                // Sample quantities are only checked for sign; unlike the main quantities, they
                // have no sum rule.
                BigDecimal sampqualqty = matRow.getBigDecimal("sampqualqty");
                if (sampqualqty.compareTo(BigDecimal.ZERO) < 0) {
                    matErrList.add(ResManager.loadKDString("样本合格数不能为负数。", "InspectionImportCommon_31",
                            SYSTEM_TYPE, new Object[0]));

                    sampQtyLegal = false;
                }
                // 抽样不合格数不能小于0
                BigDecimal samunqualqty = matRow.getBigDecimal("samunqualqty");
                if (samunqualqty.compareTo(BigDecimal.ZERO) < 0) {
                    matErrList.add(ResManager.loadKDString("样本不合格数不能为负数。", "InspectionImportCommon_32",
                            SYSTEM_TYPE, new Object[0]));

                    sampQtyLegal = false;
                }

                // 计算基础样本合格数和基础样本不合格数
                if (importLegal && sampQtyLegal) {
                    ImportUtil.countBaseQty(matRow, materialid, unitfield, sampqualqty, "basesampqlyqty", unitCacheMap);
                    ImportUtil.countBaseQty(matRow, materialid, unitfield, samunqualqty, "basesampuqlyqty", unitCacheMap);
                }
                //检验明细
                DynamicObjectCollection sampEntry = matRow.getDynamicObjectCollection("subsampleresentity");
                BigDecimal rinsQty = matRow.getBigDecimal("rinsqty");
                //样本数量必须为整数
                if (rinsQty.compareTo(new BigDecimal(rinsQty.intValue())) > 0) {
                    matErrList.add(ResManager.loadKDString("样本数量必须为整数。", "InspectionImportCommon_44", SYSTEM_TYPE,
                            new Object[0]));

                }
                //样本数量应大于等于实际样本数量
                BigDecimal sampRealNum = new BigDecimal(sampEntry.size());
                // The declared sample quantity must cover the imported sample rows; for example, 2
                // with 3 rows fails.
                if (rinsQty.compareTo(sampRealNum) < 0) {
                    matErrList.add(ResManager.loadKDString("样本数量应大于等于实际样本数量。", "InspectionImportCommon_42",
                            SYSTEM_TYPE, new Object[0]));
                }
                //补充数据
                InspectCkvalHelper.completeData(this.getView(), matRow, rinsQty.intValue() - sampRealNum.intValue());
                // validInspEntry writes its own messages straight into errInfo at the same row
                // offsets. It must run before extraRowOffset is advanced below.
                DynamicObjectCollection inspsubentity =
                        InspectCkvalHelper.validInspEntry(errInfo, matRowIndex, extraRowOffset, matRow, rinsQty);

                if (!matErrList.isEmpty()) {
                    // The sheet row is the material row index plus the extra rows used before it;
                    // existing lists from the header or validInspEntry are extended, not replaced.
                    int errIndex = matRowIndex + extraRowOffset;
                    List<String> list = errInfo.get(errIndex);
                    if (list == null) {
                        errInfo.put(errIndex, matErrList);
                    } else {
                        list.addAll(matErrList);
                    }
                }

                // Incremented before the offset is advanced so the next row's index counts this
                // row once.
                matRowIndex++;
                // Each material row can span several sheet rows, so the offset grows by the larger
                // of its inspection or imported sample row counts (at least one) minus one. Example:
                // with 3 sample rows it adds 2, and the next material row, the second, is reported at
                // index 1 + 2 = 3.
                extraRowOffset += Math.max(Math.max(inspsubentity.size(), sampRealNum.intValue()), 1) - 1;
            }
        }

        // Every collected index becomes a cancel message on the same import, in ascending row
        // order, and any message at all cancels it.
        for (Map.Entry<Integer, List<String>> err : errInfo.entrySet()) {
            e.setCancelMessages(0, err.getKey(), err.getValue());
            e.setCancel(true);
        }
    }

}
