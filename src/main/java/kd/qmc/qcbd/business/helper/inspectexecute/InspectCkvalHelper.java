/*
 * Keeps the measured values, samples and inspection projects of the material row that is current
 * in the model linked and summarised. Project rows are linked to measured-value rows through
 * uquuid = projuuid, and sample rows through sampuuid. showBillFieldForm opens the modal entry
 * form with the matching measured values and registers a close callback on the plugin. The plugin
 * then passes the returned map to refreshSubSamp, refreshSubInsp or refreshBackTab, which write
 * rows back and re-derive results through sampCkResChange → sampQualQtyChange and
 * projqulifyChange. refreshCkValStr recomputes the "entered/required" strings whenever measures or
 * sampling quantities change, and rinsqty is kept at least as large as any project's sampling
 * quantity.
 */
package kd.qmc.qcbd.business.helper.inspectexecute;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormPlugin;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.qmc.qcbd.common.model.inspbill.project.CkSampleCaleModel;
import kd.qmc.qcbd.common.model.inspbill.project.CkSampleCaleResModel;
import kd.qmc.qcbd.common.util.BigDecimalUtil;
import kd.qmc.qcbd.common.util.ControlUtil;
import kd.qmc.qcbd.common.util.DataModelUtil;

/**
 * 检验数据网点（实测值）：检验项目（inspsubentity）、样本（subsampleresentity）与实测值（submeasuredvalentity，
 * 以 projuuid、sampuuid 对应项目的 uquuid 与样本的 sampuuid）均为物料行（matintoentity）的子分录。
 * 检验结果取值：1 合格，2 不合格。
 */
public class InspectCkvalHelper {

    /** 实测值录入界面 */
    public static final String CKVAL_FORM = "qcbd_ckvalentry";
    private static final String QUALIFIED = "1";
    private static final String UNQUALIFIED = "2";
    /**
     * The last three keys are child entries of MAT_ENTRY. Reading them through the model yields
     * only the current material row's rows, which is why most methods first require a current
     * material row.
     */
    private static final String MAT_ENTRY = "matintoentity";
    private static final String PROJ_ENTRY = "inspsubentity";
    private static final String SAMP_ENTRY = "subsampleresentity";
    private static final String MEASURE_ENTRY = "submeasuredvalentity";
    /**
     * Resource group passed to ResManager.loadKDString for every tip message in this class.
     */
    private static final String SYSTEM_TYPE = "qmc-qcbd-business";

    /**
     * 为分录表格注册单元格点击
     */
    public static void addCellClick(String entryKey, IFormView view, CellClickListener listener) {
        // getControl gives null when the view has no control under that key; the guard then leaves
        // the listener unregistered instead of failing.
        EntryGrid grid = view.getControl(entryKey);
        if (grid != null) {
            grid.addCellClickListener(listener);
        }
    }

    /**
     * 打开当前检验项目（projckvalstr）或当前样本（sampckvalstr）的实测值录入界面；关闭时回调 actionId，返回以分录标识为键的
     * HashMap&lt;String, DynamicObjectCollection&gt;
     */
    public static void showBillFieldForm(String fieldKey, IDataModel model, IFormView view, IFormPlugin plugin, String actionId,
            Boolean isInspectBill) {
        // Only the exact key "projckvalstr" selects project mode. Any other key, null included,
        // opens the form for the current sample.
        boolean byProject = "projckvalstr".equals(fieldKey);
        String entryKey = byProject ? PROJ_ENTRY : SAMP_ENTRY;
        int row = model.getEntryCurrentRowIndex(entryKey);
        // A current material row and a current row in the chosen entry are both required;
        // otherwise no form opens and no callback will follow.
        if (model.getEntryCurrentRowIndex(MAT_ENTRY) < 0 || row < 0) {
            return;
        }
        String uuidKey = byProject ? "projuuid" : "sampuuid";
        // Project rows carry their link in uquuid, but measures refer to it as projuuid; samples
        // and measures both use sampuuid.
        String uuid = model.getEntryRowEntity(entryKey, row).getString(byProject ? "uquuid" : "sampuuid");
        List<Map<String, Object>> values = new ArrayList<>();
        for (DynamicObject measure : model.getEntryEntity(MEASURE_ENTRY)) {
            // With a null uuid nothing matches, so the form still opens but receives an empty
            // list.
            if (uuid != null && uuid.equals(measure.getString(uuidKey))) {
                // Each match is passed as a plain map of both uuids and the raw value string
                // rather than as the DynamicObject itself.
                Map<String, Object> value = new HashMap<>(4);
                value.put("projuuid", measure.getString("projuuid"));
                value.put("sampuuid", measure.getString("sampuuid"));
                value.put("measuredval", measure.getString("measuredval"));
                values.add(value);
            }
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(CKVAL_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("fieldkey", fieldKey);
        parameter.setCustomParam(uuidKey, uuid);
        parameter.setCustomParam("isinspectbill", isInspectBill);
        parameter.setCustomParam("measuredvalues", values);
        // The close is routed to the given plugin under actionId; that id is how the plugin
        // recognises which refresh method to run on the returned data.
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        view.showForm(parameter);
    }

    /**
     * 录入界面返回的样本行（按 sampuuid）写回当前物料行的样本，再汇总样本结果
     */
    public static void refreshSubSamp(Map<String, DynamicObjectCollection> retDataMap, IDataModel model, IFormView view,
            Boolean isInspectBill) {
        DynamicObjectCollection samples = model.getEntryEntity(SAMP_ENTRY);
        // copyBack reports whether any returned row matched. Only then are the cache and grid
        // refreshed and the sample counts re-summed, so an unmatched return changes nothing.
        if (copyBack(retDataMap.get(SAMP_ENTRY), samples, "sampuuid")) {
            model.updateEntryCache(samples);
            view.updateView(SAMP_ENTRY);
            sampCkResChange(model, view);
        }
    }

    /**
     * 录入界面返回的检验项目行（按 uquuid）写回当前物料行的检验项目，再判定项目结果
     */
    public static void refreshSubInsp(Map<String, DynamicObjectCollection> retDataMap, IDataModel model, IFormView view,
            Boolean isInspectBill) {
        DynamicObjectCollection projs = model.getEntryEntity(PROJ_ENTRY);
        if (copyBack(retDataMap.get(PROJ_ENTRY), projs, "uquuid")) {
            model.updateEntryCache(projs);
            view.updateView(PROJ_ENTRY);
            // Every project row is re-judged, not only the updated ones, because copyBack does not
            // report which rows it touched.
            for (int i = 0; i < projs.size(); i++) {
                projqulifyChange(model, view, i);
            }
        }
    }

    /**
     * 录入界面返回的实测值写回当前物料行：同一项目、样本的实测值被替换，空值删除该实测值
     */
    public static void refreshBackTab(Map<String, DynamicObjectCollection> retDataMap, IDataModel model, IFormView view) {
        DynamicObjectCollection back = retDataMap.get(MEASURE_ENTRY);
        if (back == null) {
            return;
        }
        DynamicObjectCollection measures = model.getEntryEntity(MEASURE_ENTRY);
        for (DynamicObject value : back) {
            String projUuid = value.getString("projuuid");
            String sampUuid = value.getString("sampuuid");
            // Any stored value for the same project/sample pair is dropped first, so each pair
            // keeps at most one value. same() treats null and "" as equal keys.
            measures.removeIf(m -> same(m.getString("projuuid"), projUuid) && same(m.getString("sampuuid"), sampUuid));
            String measuredVal = value.getString("measuredval");
            // A blank value deletes without re-adding. For example, stored (P1,S1,"5.2") returned
            // as (P1,S1,"") disappears, while (P1,S1,"5.3") replaces it. If the returned data
            // holds one pair twice, the later row wins.
            if (measuredVal != null && !measuredVal.trim().isEmpty()) {
                DynamicObject measure = measures.addNew();
                measure.set("projuuid", projUuid);
                measure.set("sampuuid", sampUuid);
                measure.set("measuredval", measuredVal);
            }
        }
        model.updateEntryCache(measures);
        view.updateView(MEASURE_ENTRY);
    }

    /**
     * 重算当前物料行的合格值/不合格值显示：项目为“已录实测值数/抽样数量”（无项目抽样数量时取复抽样数量，两数记于
     * projckval、choosesampqty），样本为
     * “已录实测值数/项目数”。联合检验带入的项目保留其联合检验单的值。
     */
    public static void refreshCkValStr(IDataModel model, IFormView view) {
        int matRow = model.getEntryCurrentRowIndex(MAT_ENTRY);
        if (matRow < 0) {
            return;
        }
        // rinsqty is the fallback denominator for projects whose own sampling quantity is not
        // positive.
        BigDecimal rinsQty = BigDecimalUtil.toBigDecimal(model.getValue("rinsqty", matRow));
        DynamicObjectCollection measures = model.getEntryEntity(MEASURE_ENTRY);
        DynamicObjectCollection projs = model.getEntryEntity(PROJ_ENTRY);
        for (DynamicObject proj : projs) {
            // Projects brought in from a joint inspection and still linked to its entry keep their
            // values untouched.
            if (proj.getBoolean("isjoininspect") && proj.getLong("joininspentryid") > 0) {
                continue;
            }
            int count = countMeasures(measures, "projuuid", proj.getString("uquuid"));
            BigDecimal sampQty = proj.getBigDecimal("projsampqty");
            // Example: projsampqty 0, rinsqty 8, three non-blank values gives projckval 3,
            // choosesampqty 8 and "3/8". intValue truncates, so 5.7 becomes 5.
            int chooseSampQty = (sampQty.signum() > 0 ? sampQty : rinsQty).intValue();
            proj.set("projckval", count);
            proj.set("choosesampqty", chooseSampQty);
            proj.set("projckvalstr", getCkValStr(count, chooseSampQty));
        }
        DynamicObjectCollection samples = model.getEntryEntity(SAMP_ENTRY);
        for (DynamicObject sample : samples) {
            // A sample's denominator is the number of all project rows, joint ones included, since
            // each sample may get one value per project.
            sample.set("sampckvalstr", getCkValStr(countMeasures(measures, "sampuuid", sample.getString("sampuuid")), projs.size()));
        }
        // The cache is updated before the views so the grids render the newly set strings.
        model.updateEntryCache(projs);
        model.updateEntryCache(samples);
        view.updateView(PROJ_ENTRY);
        view.updateView(SAMP_ENTRY);
    }

    /**
     * 未录实测值时的合格值/不合格值显示
     */
    public static String getCkValStr() {
        // Yields "0/0".
        return getCkValStr(0, 0);
    }

    /**
     * 合格值/不合格值显示：已录实测值数/应录数
     */
    public static String getCkValStr(int projCkVal, int chooseSampQty) {
        return projCkVal + "/" + chooseSampQty;
    }

    /**
     * 生成样本：当前物料行的样本补足到复抽样数量（rinsqty）行，样本号接续
     */
    public static void addEntryRow(IDataModel model, IFormView view) {
        int matRow = model.getEntryCurrentRowIndex(MAT_ENTRY);
        if (matRow < 0) {
            return;
        }
        DynamicObject matEntry = model.getEntryRowEntity(MAT_ENTRY, matRow);
        // The count is rinsqty minus the existing samples. Example: rinsqty 5 with 3 samples adds
        // rows 4 and 5. A zero or negative difference adds nothing, so samples are never removed
        // here.
        addSamples(matEntry, matEntry.getBigDecimal("rinsqty").intValue() - model.getEntryRowCount(SAMP_ENTRY));
        DynamicObjectCollection samples = model.getEntryEntity(SAMP_ENTRY);
        model.updateEntryCache(samples);
        view.updateView(SAMP_ENTRY);
    }

    /**
     * 删除当前物料行中该检验项目行（按其 uquuid）的实测值，并刷新合格值/不合格值显示；-1 不处理
     */
    public static void deleteSubMeasures(int projRow, IDataModel model, IFormView view) {
        DynamicObjectCollection projs = model.getEntryEntity(PROJ_ENTRY);
        // Out-of-range rows, including -1, are ignored.
        if (projRow < 0 || projRow >= projs.size()) {
            return;
        }
        String uuid = projs.get(projRow).getString("uquuid");
        // A blank uuid returns early, so measures whose projuuid is blank are never swept up by a
        // project without a uuid.
        if (uuid == null || uuid.isEmpty()) {
            return;
        }
        DynamicObjectCollection measures = model.getEntryEntity(MEASURE_ENTRY);
        // Cache and grid refresh only when something was actually removed. The display strings are
        // recalculated either way, because the row may already have changed.
        if (measures.removeIf(m -> uuid.equals(m.getString("projuuid")))) {
            model.updateEntryCache(measures);
            view.updateView(MEASURE_ENTRY);
        }
        refreshCkValStr(model, view);
    }

    /**
     * 清空物料行的样本信息：样本、实测值与样本合格数、不合格数、抽样结果
     */
    public static void clearExampleInfo(IDataModel model, IFormView view, int matRow) {
        DynamicObject matEntry = model.getEntryRowEntity(MAT_ENTRY, matRow);
        if (matEntry == null) {
            return;
        }
        // Samples and measured values of the row are removed via DataModelUtil. The counts are
        // then zeroed and the result set to null, the same state judge returns when there are no
        // counts.
        DataModelUtil.deleteSubEntry(model, view, MAT_ENTRY, SAMP_ENTRY, matRow);
        DataModelUtil.deleteSubEntry(model, view, MAT_ENTRY, MEASURE_ENTRY, matRow);
        model.setValue("sampqualqty", BigDecimal.ZERO, matRow);
        model.setValue("samunqualqty", BigDecimal.ZERO, matRow);
        model.setValue("samplingresult", null, matRow);
    }

    /**
     * 点击当前物料行（同用户点击）
     */
    public static void clickMaterialRow(IDataModel model, IFormView view) {
        EntryGrid grid = view.getControl(MAT_ENTRY);
        int row = model.getEntryCurrentRowIndex(MAT_ENTRY);
        if (grid != null && row >= 0) {
            // Fires the grid's row click for the current row, so row-click listeners run as if the
            // user had clicked it.
            grid.entryRowClick(row);
        }
    }

    /**
     * 页签最终抽样数量的校验：须为不小于 0 的整数，且不大于当前物料行的数量；通过时写入当前物料行的复抽样数量
     */
    public static void modifyRinsQty(BeforeFieldPostBackEvent e, IDataModel model, IFormView view) {
        Object value = e.getValue();
        // A null or blank entry passes without validation and without touching rinsqty.
        String text = value == null ? "" : value.toString().trim();
        if (text.isEmpty()) {
            return;
        }
        String message = null;
        // The value is rejected if it is not numeric, negative or has a fraction. "2.50" strips to
        // 2.5 (scale 1) and fails; "3.00" becomes 3 and passes; "300" strips to 3E+2 with scale -2
        // and passes.
        if (!BigDecimalUtil.stringIsDouble(text) || new BigDecimal(text).signum() < 0
                || new BigDecimal(text).stripTrailingZeros().scale() > 0) {
            message = ResManager.loadKDString("最终抽样数量须为不小于0的整数。", "InspectCkvalHelper_0", SYSTEM_TYPE);
        } else {
            int matRow = model.getEntryCurrentRowIndex(MAT_ENTRY);
            // With no current material row, or a non-positive material quantity, the upper bound
            // is not checked.
            BigDecimal materialQty = matRow < 0 ? BigDecimal.ZERO : BigDecimalUtil.toBigDecimal(model.getValue("materialqty", matRow));
            if (materialQty.signum() > 0 && new BigDecimal(text).compareTo(materialQty) > 0) {
                message = ResManager.loadKDString("最终抽样数量不能大于物料数量。", "InspectCkvalHelper_1", SYSTEM_TYPE);
            }
        }
        if (message != null) {
            view.showTipNotification(message);
            // Cancelling the post-back keeps the rejected text out of the model; the tip explains
            // why.
            e.setCancel(true);
            return;
        }
        int matRow = model.getEntryCurrentRowIndex(MAT_ENTRY);
        if (matRow >= 0) {
            // The accepted integer is mirrored into the current material row's rinsqty.
            model.setValue("rinsqty", new BigDecimal(text), matRow);
        }
    }

    /**
     * 样本结果变化：当前物料行的样本合格数、不合格数按样本结果汇总，再判定抽样结果
     */
    public static void sampCkResChange(IDataModel model, IFormView view) {
        int matRow = model.getEntryCurrentRowIndex(MAT_ENTRY);
        if (matRow < 0) {
            return;
        }
        int qualified = 0;
        int unqualified = 0;
        for (DynamicObject sample : model.getEntryEntity(SAMP_ENTRY)) {
            // Samples with any other or blank result are counted in neither total.
            if (QUALIFIED.equals(sample.getString("sampleres"))) {
                qualified++;
            } else if (UNQUALIFIED.equals(sample.getString("sampleres"))) {
                unqualified++;
            }
        }
        model.setValue("sampqualqty", qualified, matRow);
        model.setValue("samunqualqty", unqualified, matRow);
        // The sampling result is re-judged immediately from the totals just written.
        sampQualQtyChange(model, view, matRow);
    }

    /**
     * 检验项目结果：无合格、不合格数时为空；不合格数大于接收数（projacceptqty）为不合格，否则合格
     */
    public static void projqulifyChange(IDataModel model, IFormView view, int projRow) {
        DynamicObjectCollection projs = model.getEntryEntity(PROJ_ENTRY);
        if (projRow < 0 || projRow >= projs.size()) {
            return;
        }
        DynamicObject proj = projs.get(projRow);
        // See judge for the rule. Example: 3 qualified, 2 unqualified, accept number 1 gives "2";
        // with accept number 2 it gives "1".
        model.setValue("projckresult", judge(proj.getBigDecimal("projqualifiyqty"), proj.getBigDecimal("projunqualifiyqty"),
                proj.getBigDecimal("projacceptqty")), projRow);
    }

    /**
     * 物料行抽样结果：无样本合格、不合格数时为空；样本不合格数大于接收数（acstr）为不合格，否则合格
     */
    public static void sampQualQtyChange(IDataModel model, IFormView view, int row) {
        // The accept number is parsed from the row's acstr text through
        // InspectBillSampleHelper.number, not taken from a numeric field.
        model.setValue("samplingresult", judge(BigDecimalUtil.toBigDecimal(model.getValue("sampqualqty", row)),
                BigDecimalUtil.toBigDecimal(model.getValue("samunqualqty", row)), InspectBillSampleHelper.number(model.getValue("acstr", row))), row);
    }

    /**
     * 检验项目的抽样方案变化：按新方案与物料行数量重算项目的接收数与抽样数量；清空方案时两者为 0
     */
    public static void updateProjSamp(ChangeData changeData, IDataModel model, IFormView view, Boolean isInspectBill) {
        int projRow = changeData.getRowIndex();
        int matRow = model.getEntryCurrentRowIndex(MAT_ENTRY);
        // The new value is the project's scheme; it is null when the scheme is cleared.
        DynamicObject scheme = (DynamicObject) changeData.getNewValue();
        if (matRow < 0) {
            return;
        }
        // The calculation uses the material row's quantity, its unit as chosen by getUnit, and the
        // bill's rounding rule.
        CkSampleCaleResModel res = InspectBillSampleHelper.getSampleInfo(new CkSampleCaleModel(scheme,
                BigDecimalUtil.toBigDecimal(model.getValue("materialqty", matRow)),
                InspectCommonHelper.getUnit(model.getEntryRowEntity(MAT_ENTRY, matRow)),
                InspectCommonHelper.getSampNumRule(model)));
        // Written through the model on the project row reported by changeData, not necessarily the
        // current project row.
        model.setValue("projacceptqty", res.getAcceptyQty(), projRow);
        model.setValue("projsampqty", res.getRinsQty(), projRow);
    }

    /**
     * 检验项目的抽样数量变化：大于物料行复抽样数量时抬高复抽样数量，再刷新合格值/不合格值显示
     */
    public static void updateProjSampQty(ChangeData changeData, IDataModel model, IFormView view, Boolean isInspectBill) {
        int matRow = model.getEntryCurrentRowIndex(MAT_ENTRY);
        if (matRow < 0) {
            return;
        }
        BigDecimal projSampQty = BigDecimalUtil.toBigDecimal(changeData.getNewValue());
        // rinsqty is only ever raised here. Example: project 13 with rinsqty 8 sets rinsqty to 13;
        // project 5 leaves it at 8.
        if (projSampQty.compareTo(BigDecimalUtil.toBigDecimal(model.getValue("rinsqty", matRow))) > 0) {
            model.setValue("rinsqty", projSampQty, matRow);
        }
        refreshCkValStr(model, view);
    }

    /**
     * 物料行按其抽样方案、数量与单位的抽样结果（无方案时各数为 0，命中行为 null）
     */
    public static CkSampleCaleResModel getSampInfoByMatRow(IDataModel model, int row) {
        // Unlike getUnit, this always reads the unit from unitfield.
        return InspectBillSampleHelper.getSampleInfo(new CkSampleCaleModel((DynamicObject) model.getValue("sampscheme", row),
                BigDecimalUtil.toBigDecimal(model.getValue("materialqty", row)), (DynamicObject) model.getValue("unitfield", row),
                InspectCommonHelper.getSampNumRule(model)));
    }

    /**
     * 物料行复抽样数量变化：当前行的合格值/不合格值显示随之刷新，单头的最终抽样数量（rinsqtyvalue）随之改变
     */
    public static void updateRinsQtyRealValue(ChangeData changeData, IDataModel model, IFormView view) {
        // Changes on other material rows are ignored, because refreshCkValStr works only on the
        // current row.
        if (changeData.getRowIndex() == model.getEntryCurrentRowIndex(MAT_ENTRY)) {
            refreshCkValStr(model, view);
            // Only bills whose header defines rinsqtyvalue get it written, via ControlUtil rather
            // than model.setValue.
            if (model.getDataEntity().getDataEntityType().getProperty("rinsqtyvalue") != null) {
                ControlUtil.setValueWithoutPropchange(model, view, "rinsqtyvalue", changeData.getNewValue());
            }
        }
    }

    /**
     * 引入时补充物料行数据：补 missingCount 个样本，检验项目补 uquuid 与合格值/不合格值显示
     */
    public static void completeData(IFormView view, DynamicObject matRow, int missingCount) {
        // Works on the row object directly, not through the model, so no views are refreshed here;
        // a missingCount of zero or less adds no samples.
        addSamples(matRow, missingCount);
        for (DynamicObject proj : matRow.getDynamicObjectCollection(PROJ_ENTRY)) {
            // A uuid is assigned only when absent, so existing links to measured values survive.
            if (proj.getString("uquuid") == null || proj.getString("uquuid").isEmpty()) {
                proj.set("uquuid", Uuid16.create().toString());
            }
            if (proj.getString("projckvalstr") == null || proj.getString("projckvalstr").isEmpty()) {
                // The initial display is "0/projsampqty", e.g. "0/13".
                proj.set("projckvalstr", getCkValStr(0, proj.getBigDecimal("projsampqty").intValue()));
            }
        }
    }

    /**
     * 引入时校验物料行的检验项目：第 j 行的提示记在 matRowIndex + extraRowOffset + j 行。返回检验项目分录
     */
    public static DynamicObjectCollection validInspEntry(Map<Integer, List<String>> errInfo, int matRowIndex, int extraRowOffset,
            DynamicObject matRow, BigDecimal rinsQty) {
        DynamicObjectCollection projs = matRow.getDynamicObjectCollection(PROJ_ENTRY);
        for (int j = 0; j < projs.size(); j++) {
            DynamicObject proj = projs.get(j);
            BigDecimal sampQty = proj.getBigDecimal("projsampqty");
            BigDecimal qualified = proj.getBigDecimal("projqualifiyqty");
            BigDecimal unqualified = proj.getBigDecimal("projunqualifiyqty");
            List<String> messages = new ArrayList<>(3);
            // Example: rinsQty 5 and projsampqty 8 adds this message.
            if (sampQty.compareTo(rinsQty) > 0) {
                messages.add(ResManager.loadKDString("检验项目的抽样数量不能大于样本数量。", "InspectCkvalHelper_2", SYSTEM_TYPE));
            }
            // The sum check runs only when neither count is negative. Example: 4 qualified + 3
            // unqualified = 7 against sampling quantity 6 is reported.
            if (qualified.signum() < 0 || unqualified.signum() < 0) {
                messages.add(ResManager.loadKDString("检验项目的合格数、不合格数不能为负数。", "InspectCkvalHelper_3", SYSTEM_TYPE));
            } else if (qualified.add(unqualified).compareTo(sampQty) > 0) {
                messages.add(ResManager.loadKDString("检验项目的合格数与不合格数之和不能大于其抽样数量。", "InspectCkvalHelper_4", SYSTEM_TYPE));
            }
            if (!messages.isEmpty()) {
                // Messages are keyed by import row, e.g. 10 + 1 + 2 = 13, and appended to any
                // messages already stored for that row.
                errInfo.computeIfAbsent(matRowIndex + extraRowOffset + j, k -> new ArrayList<>()).addAll(messages);
            }
        }
        return projs;
    }

    /**
     * Works on the row object directly; callers refresh the model afterwards where needed.
     */
    private static void addSamples(DynamicObject matEntry, int count) {
        DynamicObjectCollection samples = matEntry.getDynamicObjectCollection(SAMP_ENTRY);
        int projCount = matEntry.getDynamicObjectCollection(PROJ_ENTRY).size();
        for (int i = 0; i < count; i++) {
            DynamicObject sample = samples.addNew();
            // seq and sample number both take the collection size after the add, so numbering
            // continues: with 3 samples the new ones are 4, 5, and so on.
            sample.set("seq", samples.size());
            sample.set("samplenum", samples.size());
            sample.set("sampuuid", Uuid16.create().toString());
            // Denominator is the material row's project count at creation time.
            sample.set("sampckvalstr", getCkValStr(0, projCount));
        }
    }

    /** Copies the returned rows' values onto the rows with the same key value; whether any row was found. */
    private static boolean copyBack(DynamicObjectCollection back, DynamicObjectCollection rows, String keyField) {
        boolean found = false;
        // A null return is treated as empty, giving false.
        for (DynamicObject value : back == null ? new ArrayList<DynamicObject>() : back) {
            for (DynamicObject row : rows) {
                // There is no break: every row with an equal key is updated. Because same()
                // equates null and "", a blank returned key matches every blank-keyed row.
                if (same(row.getString(keyField), value.getString(keyField))) {
                    value.getDataStorage().forEach((key, v) -> {
                        // id and seq keep the target row's identity and position. Keys unknown to
                        // the target type are skipped, and the rest are converted to the target
                        // property's type.
                        if (!"id".equals(key) && !"seq".equals(key) && row.getDataEntityType().getProperty(key) != null) {
                            row.set(key, row.getDataEntityType().getProperty(key).convert(v));
                        }
                    });
                    found = true;
                }
            }
        }
        return found;
    }

    private static int countMeasures(DynamicObjectCollection measures, String uuidKey, String uuid) {
        int count = 0;
        for (DynamicObject measure : measures) {
            String value = measure.getString("measuredval");
            // A blank uuid counts nothing, so unlinked rows always show 0.
            if (uuid != null && !uuid.isEmpty() && uuid.equals(measure.getString(uuidKey)) && value != null && !value.trim().isEmpty()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns null when both counts are zero, whatever the accept number. Unqualified equal to the
     * accept number still counts as qualified.
     */
    private static String judge(BigDecimal qualified, BigDecimal unqualified, BigDecimal acceptQty) {
        if (qualified.signum() == 0 && unqualified.signum() == 0) {
            return null;
        }
        return unqualified.compareTo(acceptQty) > 0 ? UNQUALIFIED : QUALIFIED;
    }

    /**
     * Equates null with "" so blank keys compare as equal.
     */
    private static boolean same(String left, String right) {
        return (left == null ? "" : left).equals(right == null ? "" : right);
    }
}
