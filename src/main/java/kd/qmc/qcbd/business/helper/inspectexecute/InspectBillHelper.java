/*
 * Initialises the current project row inside a beginInit/endInit pair and then refreshes the grid.
 * Two other methods return a new map of field keys, each mapped to 1, for header and material row
 * fields that are set by the program rather than the user.
 */
package kd.qmc.qcbd.business.helper.inspectexecute;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 检验单的分录初始化与不计为用户修改的字段
 */
public class InspectBillHelper {

    /**
     * 初始化刚新增的检验项目行（当前行）：唯一标识 uquuid 与合格值/不合格值显示
     */
    public static void addNewItemEntry(IFormView view) {
        IDataModel model = view.getModel();
        int row = model.getEntryCurrentRowIndex("inspsubentity");
        // A negative index means no current row, and the model is not touched.
        if (row < 0) {
            return;
        }
        // The values are set as initialisation, so the grid is refreshed explicitly once endInit
        // has run.
        model.beginInit();
        // A fresh Uuid16 string keys the row; measured-value rows point to it through projuuid.
        model.setValue("uquuid", Uuid16.create().toString(), row);
        model.setValue("projckvalstr", InspectCkvalHelper.getCkValStr(), row);
        model.endInit();
        view.updateView("inspsubentity");
    }

    /**
     * 单据头中由程序同步的字段（抽样方案页签），其变化不计为用户修改；基础资料以 字段_id 为键
     */
    public static Map<String, Integer> getIngoreFields() {
        // A new map is built on each call, so callers may change it.
        Map<String, Integer> fields = new HashMap<>(8);
        for (String field : new String[] {"sampschemeview_id", "samplingqtyinsview", "rinsqtyvalue", "showtypeview", "unitview_id",
                "inspitemmodflg"}) {
            fields.put(field, 1);
        }
        return fields;
    }

    /**
     * 物料行中由程序计算的字段，其变化不计为用户修改；基础资料以 字段_id 为键
     */
    public static Map<String, Integer> getIngoreEntryFields() {
        // Base data entries such as baseunit use the field_id key, while plain fields use their
        // own key.
        Map<String, Integer> fields = new HashMap<>(16);
        for (String field : new String[] {"baseunit_id", "baseqty", "basequaliqty", "baseunqlyqty", "samppercentage", "formula",
                "acstr", "re", "samplingsize"}) {
            fields.put(field, 1);
        }
        return fields;
    }
}
