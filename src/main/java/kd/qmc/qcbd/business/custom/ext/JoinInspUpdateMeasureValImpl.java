/*
 * Implements the hooks used when measured values are taken from a joint inspection notice.
 * afterBuildListShowParameter makes the list select project rows and return to the plugin under
 * selectdata. afterUpdateView then either clears the measured values of the project rows selected
 * in the grid, or replaces the values of one matching project row for each chosen item. Project
 * rows and measured rows are linked through the project's uquuid, stored as projuuid on each
 * measured row. Both paths end by refreshing the entry cache, the measured entry view and the
 * check-value text.
 */
package kd.qmc.qcbd.business.custom.ext;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.qmc.qcbd.business.helper.inspectexecute.InspectCkvalHelper;
import kd.qmc.qcbd.common.constant.inspect.InspItemInfo;
import kd.qmc.qcbd.common.constant.inspect.JoinInspUpdateMeasureArgs;

/**
 * 联检通知单更新实测值的默认实现：列出联检通知单的检验项目供选择，把所选项目的实测值写入当前物料行中同一检验项目的检验行；
 * 清空时删除所选检验行的实测值
 */
public class JoinInspUpdateMeasureValImpl implements IJoinInspAfterUpdateMeasureVal {

    private static final String PROJ_ENTRY = "inspsubentity";
    private static final String MEASURE_ENTRY = "submeasuredvalentity";

    /**
     * 列表按检验项目行选择，关闭时回到插件的 selectdata
     */
    @Override
    public void afterBuildListShowParameter(JoinInspUpdateMeasureArgs args) {
        args.getListShowParameter().setSelectedEntity(PROJ_ENTRY);
        args.getListShowParameter().setCloseCallBack(new CloseCallBack(args.getPlugin(), "selectdata"));
    }

    @Override
    public void afterUpdateView(JoinInspUpdateMeasureArgs args) {
        IFormView view = args.getPlugin().getView();
        IDataModel model = view.getModel();
        DynamicObjectCollection projs = model.getEntryEntity(PROJ_ENTRY);
        DynamicObjectCollection measures = model.getEntryEntity(MEASURE_ENTRY);
        // Any other operate value, including null, takes the write path.
        if ("clear".equals(args.getOperate())) {
            EntryGrid grid = view.getControl(PROJ_ENTRY);
            Set<String> uuids = new HashSet<>(16);
            // Selected grid indices index directly into the project entry collection.
            for (int row : grid.getSelectRows()) {
                uuids.add(projs.get(row).getString("uquuid"));
            }
            // Every measured row linked to a selected project is removed; unselected projects keep
            // their values.
            measures.removeIf(measure -> uuids.contains(measure.getString("projuuid")));
        } else {
            // Filled rows are tracked so items with the same id fill different rows in order, e.g.
            // items A, A over rows A1, A2 fill A1 then A2, and a third A is dropped.
            Set<DynamicObject> written = new HashSet<>(16);
            for (InspItemInfo info : args.getInspItemInfos()) {
                DynamicObject proj = projs.stream().filter(row -> !written.contains(row)
                        && Objects.equals(itemId(row), info.getInspectionItemId())).findFirst().orElse(null);
                if (proj != null) {
                    written.add(proj);
                    writeMeasures(measures, proj.getString("uquuid"), info.getMeasureValues());
                }
            }
        }
        // Runs on both paths, so the cache, the grid and the check-value text reflect the edited
        // entry.
        model.updateEntryCache(measures);
        view.updateView(MEASURE_ENTRY);
        InspectCkvalHelper.refreshCkValStr(model, view);
    }

    private static Long itemId(DynamicObject proj) {
        DynamicObject item = proj.getDynamicObject("inspectionitem");
        // The cast requires the item's primary key to be a Long.
        return item == null ? null : (Long) item.getPkValue();
    }

    /**
     * 检验行原有的实测值换成所选项目的实测值，样本序号依次 1..n
     */
    private static void writeMeasures(DynamicObjectCollection measures, String uquuid,
            LinkedList<InspItemInfo.MeasureValue> values) {
        // Old values are removed first, so a rewrite replaces the values instead of appending to
        // them.
        measures.removeIf(measure -> uquuid.equals(measure.getString("projuuid")));
        int seq = 0;
        for (InspItemInfo.MeasureValue value : values) {
            DynamicObject measure = measures.addNew();
            measure.set("projuuid", uquuid);
            // Sample numbers restart at 1 for each project.
            measure.set("samp_seq", ++seq);
            measure.set("measuredval_deter", value.getMeasuredValDeter());
            BigDecimal rat = value.getMeasuredValRat();
            measure.set("measuredval_rat", rat == null ? null : rat.toPlainString());
            // A ratio is shown as its plain string, otherwise the determination value; e.g. 1.50
            // gives "1.50" in both fields, and a null ratio leaves measuredval_rat null.
            measure.set("measuredval", rat == null ? value.getMeasuredValDeter() : rat.toPlainString());
            measure.set("measure_comment", value.getComment());
        }
    }
}
