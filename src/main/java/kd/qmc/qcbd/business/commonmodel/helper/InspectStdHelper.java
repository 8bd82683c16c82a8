/*
 * Builds and checks the inspection item rows of quality bills. setRow copies standard rows onto
 * item rows, either for a whole standard (setProjEntryByStd, inspectionstdChange) or for lookup
 * picks (inspectStdAfterF7). checkItemAfterF7 fills rows from picked items. The before-postback
 * checks on upper limit, lower limit and spec value share decimal, parseSpec and refuse; refuse
 * shows a tip and cancels the entry. dealSpecValue writes the limits once a quantitative spec is
 * accepted. The comparison sign (the matchflag number) decides which limits a row may hold: > and
 * >= allow only a lower limit, < and <= only an upper one, and anything else allows both.
 */
package kd.qmc.qcbd.business.commonmodel.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.dataentity.utils.Uuid16;
import kd.qmc.qcbd.business.helper.inspectexecute.InspectCkvalHelper;
import kd.qmc.qcbd.business.helper.inspectexecute.InspectCommonHelper;
import kd.qmc.qcbd.common.model.InspectProjModel;

/**
 * Builds inspection-item rows from the rows of an inspection standard (qcbd_inspectionstd, entry entryentity).
 */
public class InspectStdHelper {

    /** Item fields a standard row and an item row share under the same key. */
    private static final String[] ITEM_FIELDS = {"checkitems", "normtype", "specvalue", "topvalue", "downvalue",
        "isjoininspect"};

    /**
     * Appends one item row to projEntrys for each row of the standard; no standard adds nothing.
     */
    public static void setProjEntryByStd(DynamicObject inspectStd, DynamicObjectCollection projEntrys,
        InspectProjModel projModel, boolean flag) {
        if (inspectStd == null) {
            return;
        }
        for (DynamicObject stdEntry : inspectStd.getDynamicObjectCollection("entryentity")) {
            // The index is the size after addNew minus one, so seq follows the rows already in
            // projEntrys. With two existing rows, the first standard row gets index 2 and seq 3.
            // The flag argument is not read.
            setRow(projModel, stdEntry, projEntrys.addNew(), projEntrys.size() - 1);
        }
    }

    /**
     * Copies one standard row onto the item row at index: the shared item fields, the unit into the model's unit
     * field, the standard row id into stdentryid and the 1-based seq.
     */
    public static void setRow(InspectProjModel projModel, DynamicObject stdEntry, DynamicObject projEntry, int index) {
        for (String field : ITEM_FIELDS) {
            // Only checkitems is renamed, to the model's item field; every other shared field
            // keeps the same key on both rows.
            projEntry.set("checkitems".equals(field) ? projModel.getItemField() : field, stdEntry.get(field));
        }
        projEntry.set(projModel.getUnitField(), stdEntry.get("unit"));
        projEntry.set("stdentryid", stdEntry.getPkValue());
        // index is 0-based, while seq is 1-based.
        projEntry.set("seq", index + 1);
    }

    /** 检验项目行的上限、下限字段 */
    private static final String TOP_VALUE = "topvalue";
    private static final String DOWN_VALUE = "downvalue";

    /** 标准类型：定量 */
    private static final String NORMTYPE_QUANTITATIVE = "1";

    /** 只有下限的比较符号（大于、大于等于）与只有上限的比较符号（小于、小于等于）；区间（~）两者都有 */
    private static final List<String> DOWN_ONLY = Arrays.asList(">", ">=");
    /**
     * A row with no matchflag has a null sign, which is in neither list, so both limits are
     * allowed.
     */
    private static final List<String> TOP_ONLY = Arrays.asList("<", "<=");

    /**
     * 比较符号F7：按当前检验项目行的标准类型过滤；行上没有标准类型时不过滤
     */
    public static void setFilterMatchflag(BeforeF7SelectEvent e, IDataModel model, String entryKey, String normTypeKey) {
        // A negative event row falls back to the entry's current row.
        int row = e.getRow() < 0 ? model.getEntryCurrentRowIndex(entryKey) : e.getRow();
        Object normType = model.getValue(normTypeKey, row);
        // An empty string counts as no type, which is how checkItemAfterF7 leaves normtype after a
        // new item is picked.
        if (normType != null && !normType.toString().isEmpty()) {
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters()
                    .add(new QFilter("normtype", "=", normType));
        }
    }

    /**
     * 录入上限：比较符号只有下限时不能录入；有下限时上限不能小于下限。不符时提示并取消录入
     */
    public static void topValueChange(IDataModel model, IFormView view, BeforeFieldPostBackEvent e, DynamicObject matchflag,
            BigDecimal downValue, BigDecimal oldTopValue) {
        // decimal has already refused non-numeric input; a blank entry comes back null and is
        // accepted without further checks.
        BigDecimal topValue = decimal(view, e);
        if (topValue == null) {
            return;
        }
        String sign = matchflag == null ? null : matchflag.getString("number");
        // For example, with sign ">" any typed upper limit is refused, whatever the lower limit
        // holds.
        if (DOWN_ONLY.contains(sign)) {
            refuse(view, e, String.format(ResManager.loadKDString("比较符号为“%s”时不能录入上限值。", "InspectStdHelper_0",
                    "qmc-qcbd-business"), sign));
        } else if (model.getValue(DOWN_VALUE, e.getRowIndex()) != null && !TOP_ONLY.contains(sign)
                && topValue.compareTo(downValue) < 0) {
            // Reached only when the row already has a lower limit and the sign is not upper-only.
            // With a lower limit of 5, typing 3 gives 3 < 5 and is refused. The presence check
            // reads the model row, while the comparison uses the downValue the caller passed in.
            refuse(view, e, ResManager.loadKDString("上限值不能小于下限值。", "InspectStdHelper_1", "qmc-qcbd-business"));
        }
    }

    /**
     * 录入下限：比较符号只有上限时不能录入；有上限时下限不能大于上限。不符时提示并取消录入
     */
    public static void downValueChange(IDataModel model, IFormView view, BeforeFieldPostBackEvent e, DynamicObject matchflag,
            BigDecimal topValue, BigDecimal oldDownValue) {
        BigDecimal downValue = decimal(view, e);
        if (downValue == null) {
            return;
        }
        String sign = matchflag == null ? null : matchflag.getString("number");
        // This mirrors topValueChange: with "<" or "<=" any typed lower limit is refused.
        if (TOP_ONLY.contains(sign)) {
            refuse(view, e, String.format(ResManager.loadKDString("比较符号为“%s”时不能录入下限值。", "InspectStdHelper_2",
                    "qmc-qcbd-business"), sign));
        } else if (model.getValue(TOP_VALUE, e.getRowIndex()) != null && !DOWN_ONLY.contains(sign)
                && downValue.compareTo(topValue) > 0) {
            // With an upper limit of 10, typing 12 gives 12 > 10 and is refused.
            refuse(view, e, ResManager.loadKDString("下限值不能大于上限值。", "InspectStdHelper_3", "qmc-qcbd-business"));
        }
    }

    /**
     * 录入规格值：定量项目须为数值或“下限~上限”的数值范围（下限不大于上限），否则提示并取消录入；定性项目不限
     */
    public static void validSpecValue(IDataModel model, IFormView view, BeforeFieldPostBackEvent e, String specKey) {
        Object spec = e.getValue();
        Object normType = model.getValue("normtype", e.getRowIndex());
        // Blank specs, and every normtype other than the quantitative "1", pass without any check.
        if (spec == null || spec.toString().trim().isEmpty() || !NORMTYPE_QUANTITATIVE.equals(normType)) {
            return;
        }
        BigDecimal[] range = parseSpec(spec.toString());
        // Since && binds tighter than ||, the entry is refused when the text is neither a number
        // nor a range, or is a range whose low end exceeds its high end. "1~5" and "3" pass; "5~1"
        // and "a" are refused.
        if (range == null || range[1] != null && range[0].compareTo(range[1]) > 0) {
            refuse(view, e, ResManager.loadKDString("定量项目的规格值须为数值或数值范围（如 1~5）。", "InspectStdHelper_4",
                    "qmc-qcbd-business"));
        }
    }

    /**
     * 规格值改变后设置该检验项目行的上下限：范围“a~b”为下限 a、上限 b；单个数值按比较符号为下限或上限，其余为上下限都是该值
     */
    public static void dealSpecValue(IDataModel model, IFormView view, Object newValue, String specKey, int row) {
        // Only quantitative rows get limits. A null, empty or unparsable spec returns before
        // anything is written, leaving the limits as they were.
        if (newValue == null || !NORMTYPE_QUANTITATIVE.equals(model.getValue("normtype", row))) {
            return;
        }
        BigDecimal[] range = parseSpec(newValue.toString());
        if (range == null) {
            return;
        }
        DynamicObject matchflag = (DynamicObject) model.getValue("matchflag", row);
        String sign = matchflag == null ? null : matchflag.getString("number");
        BigDecimal down = range[1] != null || !TOP_ONLY.contains(sign) ? range[0] : null;
        // For a single value 5: sign "<" gives down null and top 5; sign ">" gives down 5 and top
        // null; no sign or any other sign gives 5 for both. A range "1~5" gives 1 and 5 whatever
        // the sign.
        BigDecimal top = range[1] != null ? range[1] : DOWN_ONLY.contains(sign) ? null : range[0];
        // Both limits are always written, so a limit the sign does not allow is cleared to null.
        model.setValue(DOWN_VALUE, down, row);
        model.setValue(TOP_VALUE, top, row);
    }

    /**
     * 检验项目F7多选后：第一个检验项目写入当前行，其余各新增一行；各行带出检验项目的计量单位，清空原标准类型、比较符号、
     * 规格值与上下限。返回写入的行
     */
    public static DynamicObjectCollection checkItemAfterF7(int curProjRow, ListSelectedRowCollection selectedRows,
            DynamicObjectCollection projEntrys, InspectProjModel projModel) {
        // Collects the rows actually written, in pick order, and this collection is what the
        // method returns.
        DynamicObjectCollection touched = new DynamicObjectCollection(projEntrys.getDynamicObjectType(), null);
        for (int i = 0; i < selectedRows.size(); i++) {
            DynamicObject item = BusinessDataServiceHelper.loadSingle(selectedRows.get(i).getPrimaryKeyValue(),
                    "qcbd_inspectionitems");
            // A pick whose item fails to load is skipped and takes no row, and it does not use up
            // the current row.
            if (item == null) {
                continue;
            }
            // Only the first item that loads may reuse the current row, and only when curProjRow
            // is a valid index. Every later item, or every item when the index is out of range,
            // gets a newly appended row.
            boolean current = touched.isEmpty() && curProjRow >= 0 && curProjRow < projEntrys.size();
            DynamicObject projEntry = current ? projEntrys.get(curProjRow) : projEntrys.addNew();
            DynamicObjectCollection itemRows = item.getDynamicObjectCollection("entryentity");
            projEntry.set(projModel.getItemField(), item);
            // The unit comes from the item's first entry row; an item with no entry rows leaves
            // the unit null.
            projEntry.set(projModel.getUnitField(), itemRows.isEmpty() ? null : itemRows.get(0).get("unit"));
            // Type, sign, spec and limits are reset because they belonged to the item the row held
            // before. normtype and specvalue are set to empty strings, and the sign and limits to
            // null.
            projEntry.set("normtype", "");
            projEntry.set("matchflag", null);
            projEntry.set("specvalue", "");
            projEntry.set(TOP_VALUE, null);
            projEntry.set(DOWN_VALUE, null);
            touched.add(projEntry);
        }
        return touched;
    }

    /** 录入的数值；不是数值时提示并取消录入 */
    private static BigDecimal decimal(IFormView view, BeforeFieldPostBackEvent e) {
        Object value = e.getValue();
        // Blank input returns null without a tip, so callers skip their checks and let the blank
        // through.
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        try {
            // Surrounding spaces are trimmed before parsing, so " 2.5 " reads as 2.5.
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException ex) {
            refuse(view, e, ResManager.loadKDString("请录入数值。", "InspectStdHelper_5", "qmc-qcbd-business"));
            return null;
        }
    }

    /** 规格值的数值范围 {下限, 上限}，单个数值时上限为 null；不是数值或数值范围时为 null */
    private static BigDecimal[] parseSpec(String spec) {
        // The split limit of -1 keeps trailing empty parts. So "1~" splits into two parts and
        // fails on the empty one instead of passing as a single value, and "1~2~3" has three parts
        // and yields null.
        String[] parts = spec.trim().split("~", -1);
        try {
            return parts.length == 1 ? new BigDecimal[] {new BigDecimal(parts[0].trim()), null} : parts.length == 2
                    ? new BigDecimal[] {new BigDecimal(parts[0].trim()), new BigDecimal(parts[1].trim())} : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static void refuse(IFormView view, BeforeFieldPostBackEvent e, String tip) {
        view.showTipNotification(tip);
        // Cancelling the before-postback event keeps the rejected input from being posted to the
        // model.
        e.setCancel(true);
    }

    /**
     * Appends the item rows of the standards picked in a lookup: of each picked standard, the row of the standard
     * entry picked, or all its rows when the pick names no entry row; seq runs 1..n.
     */
    public static void inspectStdAfterF7(ListSelectedRowCollection selectedRows, DynamicObjectCollection projEntrys,
        InspectProjModel projModel, boolean flag) {
        // Each pick reloads its standard, and a pick whose standard fails to load adds no rows.
        for (ListSelectedRow selectedRow : selectedRows) {
            DynamicObject inspectStd = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), "qcbd_inspectionstd");
            if (inspectStd == null) {
                continue;
            }
            for (DynamicObject stdEntry : inspectStd.getDynamicObjectCollection("entryentity")) {
                // A pick that names an entry row adds only the standard row with that key. Keys
                // are compared as strings, so numeric and text forms of the same key match. A pick
                // without an entry key adds every row of the standard, with seq continuing after
                // the rows already in projEntrys.
                Object entryPk = selectedRow.getEntryPrimaryKeyValue();
                if (entryPk == null || String.valueOf(entryPk).equals(String.valueOf(stdEntry.getPkValue()))) {
                    setRow(projModel, stdEntry, projEntrys.addNew(), projEntrys.size() - 1);
                }
            }
        }
    }

    /**
     * 检验单物料行换检验标准：检验项目按新标准重建（清空时无项目），其实测值清空；项目有抽样方案的重算抽样数量，复抽样数量随之抬高
     */
    public static void inspectionstdChange(DynamicObject bill, IFormView view, Object newStd, int row) {
        DynamicObjectCollection matRows = bill.getDynamicObjectCollection("matintoentity");
        // A row index outside the material entry leaves the items and measured values as they are.
        if (row < 0 || row >= matRows.size()) {
            return;
        }
        DynamicObject matRow = matRows.get(row);
        DynamicObjectCollection projs = matRow.getDynamicObjectCollection("inspsubentity");
        // Old items and the measured values are cleared first, so the new standard's rows start at
        // seq 1 and no measured value is left for a removed item.
        projs.clear();
        matRow.getDynamicObjectCollection("submeasuredvalentity").clear();
        // A new value that is not a DynamicObject, such as null after the standard is cleared,
        // goes in as no standard and leaves the item entry empty.
        setProjEntryByStd(newStd instanceof DynamicObject ? (DynamicObject) newStd : null, projs, new InspectProjModel(true), true);
        for (DynamicObject proj : projs) {
            // Each new item row gets a fresh uquuid and a projckvalstr from InspectCkvalHelper.
            proj.set("uquuid", Uuid16.create().toString());
            proj.set("projckvalstr", InspectCkvalHelper.getCkValStr());
        }
        IDataModel model = view.getModel();
        // The rows were changed on the data object itself, so the model's entry cache is refreshed
        // before the sample quantities are recomputed from the row's rinsqty.
        model.updateEntryCache(projs);
        InspectCommonHelper.updateSampAndProjSampQtyCommon(row, model, view, matRow.getBigDecimal("rinsqty"), Boolean.TRUE);
    }
}
