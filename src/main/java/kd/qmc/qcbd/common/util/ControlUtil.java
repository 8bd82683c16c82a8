/*
 * Form helpers for F7 lookups, entry-row navigation, quiet value setting and field edit rules,
 * each acting through the IDataModel and IFormView the caller passes in. preEntryBeforeDoOpr and
 * nextEntryBeforeDoOpr share selectEntryRow to move the current row. Both
 * setValueWithoutPropchange overloads wrap setValue in beginInit/endInit before refreshing the
 * view. Methods that refuse an action show a tip and cancel the event, or return false, rather
 * than throwing.
 */
package kd.qmc.qcbd.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 界面控制的通用方法
 */
public class ControlUtil {

    /**
     * 单位F7：未选物料时提示并取消；否则限定为物料的基本单位与多计量单位（bd_multimeasureunit）
     */
    public static void unitCheck(BeforeF7SelectEvent e, IFormView view, DynamicObject material) {
        // Without a material no unit list can be built, so the lookup is cancelled instead of
        // showing every unit.
        if (material == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择物料。", "ControlUtil_0", "qmc-qcbd-common", new Object[0]));
            e.setCancel(true);
            return;
        }
        List<Object> unitIds = new ArrayList<>();
        // Loads the multi-unit records of this material; records with no unit are skipped.
        for (DynamicObject unit : BusinessDataServiceHelper.load("bd_multimeasureunit", "materialid,measureunitid",
                new QFilter[]{new QFilter("materialid", "=", material.getPkValue())})) {
            if (unit.getDynamicObject("measureunitid") != null) {
                unitIds.add(unit.getDynamicObject("measureunitid").getPkValue());
            }
        }
        // The base unit is added as well, so a material without multi-unit records still offers
        // it.
        DynamicObject baseUnit = material.getDynamicObject("baseunit");
        if (baseUnit != null) {
            unitIds.add(baseUnit.getPkValue());
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("id", "in", unitIds));
    }

    /**
     * Moves the current and selected row of the entry one row up; on the first row a tip, and the operation is
     * cancelled.
     */
    public static void preEntryBeforeDoOpr(BeforeDoOperationEventArgs args, IDataModel model, IFormView view,
        String entryKey) {
        // A row of -1 (no current row) also falls into the first-row branch.
        int row = model.getEntryCurrentRowIndex(entryKey);
        if (row <= 0) {
            view.showTipNotification(ResManager.loadKDString("已经是第一行。", "ControlUtil_1", "qmc-qcbd-common"));
            args.setCancel(true);
            return;
        }
        selectEntryRow(model, view, entryKey, row - 1);
    }

    /**
     * Moves the current and selected row of the entry one row down; on the last row a tip, and the operation is
     * cancelled.
     */
    public static void nextEntryBeforeDoOpr(BeforeDoOperationEventArgs args, IDataModel model, IFormView view,
        String entryKey) {
        int row = model.getEntryCurrentRowIndex(entryKey);
        // With 5 rows the last index is 4, so row 4 (or -1 for none) gets the tip and rows 0 to 3
        // move down.
        if (row < 0 || row >= model.getEntryRowCount(entryKey) - 1) {
            view.showTipNotification(ResManager.loadKDString("已经是最后一行。", "ControlUtil_2", "qmc-qcbd-common"));
            args.setCancel(true);
            return;
        }
        selectEntryRow(model, view, entryKey, row + 1);
    }

    /**
     * Sets a value of a sub-entry row under the given parent row without firing propertyChanged, and shows it.
     */
    public static void setValueWithoutPropchange(IDataModel model, IFormView view, String key, Object value,
        int row, int parentRow) {
        // endInit sits in finally so the model leaves init mode even when setValue throws.
        // Otherwise later edits would also skip propertyChanged.
        model.beginInit();
        try {
            model.setValue(key, value, row, parentRow);
        } finally {
            model.endInit();
        }
        view.updateView(key, row);
    }

    /**
     * Makes the row of the entry current and selected.
     */
    public static void selectEntryRow(IDataModel model, IFormView view, String entryKey, int row) {
        model.setEntryCurrentRowIndex(entryKey, row);
        // The grid is optional: without a control of that key only the model's current row
        // changes.
        EntryGrid entryGrid = view.getControl(entryKey);
        if (entryGrid != null) {
            entryGrid.selectRows(new int[] {row}, row);
        }
    }

    /**
     * 列表的选择方式：单选或多选
     */
    public static void setListSelectedMode(ListShowParameter parameter, boolean single) {
        parameter.setMultiSelect(!single);
    }

    /**
     * 字段是否必录（对整个字段；row 不区分行，调用方只传 null）
     */
    public static void setControlMustInput(IFormView view, String key, Integer row, boolean mustInput) {
        FieldEdit edit = view.getControl(key);
        if (edit != null) {
            edit.setMustInput(mustInput);
        }
    }

    /**
     * 删除关键字段为空的分录行（自后向前）
     */
    public static void deleteEmptyRows(IDataModel model, String entryKey, String keyField) {
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        // Deleting from the last row backwards keeps the indexes of unvisited rows valid. Going
        // forward, removing row 1 would shift row 2 into index 1 and skip it.
        for (int i = rows.size() - 1; i >= 0; i--) {
            Object value = rows.get(i).get(keyField);
            if (value == null || "".equals(value)) {
                model.deleteEntryRow(entryKey, i);
            }
        }
    }

    /**
     * 基础资料F7选择后，字段取所选记录的主键（第一条）
     */
    public static void setAfterF7InputPk(AfterF7SelectEvent e) {
        ListSelectedRowCollection rows = e.getListSelectedRowCollection();
        BasedataEdit edit = (BasedataEdit) e.getSource();
        // A cleared or cancelled selection leaves the field as it is.
        if (rows == null || rows.isEmpty()) {
            return;
        }
        IDataModel model = edit.getView().getModel();
        Object value = model.getValue(edit.getFieldKey(), e.getCurrentRowIndex());
        Object pk = rows.get(0).getPrimaryKeyValue();
        // Keys are compared as text, so a Long and a String key of the same record match. Only the
        // first selected row counts, and the field is set only when it holds no record or a
        // different one.
        if (!(value instanceof DynamicObject) || !String.valueOf(((DynamicObject) value).getPkValue()).equals(String.valueOf(pk))) {
            model.setValue(edit.getFieldKey(), pk, e.getCurrentRowIndex());
        }
    }

    /**
     * 设值但不触发值更新事件，并刷新该字段
     */
    public static void setValueWithoutPropchange(IDataModel model, IFormView view, String key, Object value) {
        model.beginInit();
        try {
            model.setValue(key, value);
        } finally {
            model.endInit();
        }
        view.updateView(key);
    }

    /**
     * 字段是否允许修改：由源单（srcordernum）携带的行不允许修改该字段，提示并返回 false
     */
    public static boolean dataChangePermit(IDataModel model, IFormView view, FieldEdit fieldEdit, int row) {
        // Rows without a source bill number are freely editable.
        Object srcOrderNum = model.getValue("srcordernum", row);
        if (srcOrderNum == null || "".equals(srcOrderNum)) {
            return true;
        }
        // row + 1 turns the zero-based index into the one-based row number users see; the field
        // caption comes from getPropCap.
        view.showTipNotification(String.format(ResManager.loadKDString("第%1$s行由源单%2$s生成，不允许修改%3$s。", "ControlUtil_dataChangePermit", "qmc-qcbd-common"),
                row + 1, srcOrderNum, DynamicObjPropUtil.getPropCap(model.getProperty(fieldEdit.getFieldKey()))));
        return false;
    }
}
