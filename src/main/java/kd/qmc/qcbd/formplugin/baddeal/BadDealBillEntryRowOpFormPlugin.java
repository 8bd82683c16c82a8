/*
 * Recalculates quantities when an entry row operation creates new rows from a source row.
 * calQtyTypeFields reads the entry collection named by the operation arguments. It then builds a
 * map from row index to quantity data, using the unqualiqty quantity, material and unit fields.
 * The map is written back to the unqualiqty and baseqty fields. If the map is empty, a business
 * exception is thrown, which ends the recalculation.
 */
package kd.qmc.qcbd.formplugin.baddeal;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.operation.entryrowop.model.EntryRowOpArgs;
import kd.bos.ext.scmc.plugin.operation.IEntryRowOpFormPlugin;
import kd.bos.form.IFormView;
import kd.qmc.qcbd.common.model.BillEntryQtyModel;
import kd.qmc.qcbd.common.util.BillEntryRowOpUtil;

public class BadDealBillEntryRowOpFormPlugin implements IEntryRowOpFormPlugin {

    @Override
    public void calQtyTypeFields(EntryRowOpArgs args) {
        // The interface's default calculation runs first, and the quantity fields are then set
        // here from the map.
        IEntryRowOpFormPlugin.super.calQtyTypeFields(args);
        String entryKey = args.getEntryKey();
        Integer srcRowIndex = args.getSrcRowIndex();
        List<Integer> newRowIndex = args.getNewRowIndex();
        IFormView billView = args.getView();
        IDataModel model = billView.getModel();
        // The collection is taken from the live data entity under the operation's entry key, so
        // the indexes it holds line up with srcRowIndex and newRowIndex.
        DynamicObjectCollection matEntrys = model.getDataEntity().getDynamicObjectCollection(entryKey);
        Map<Integer, BillEntryQtyModel> rowQtyMap = getRowIndexQtyMapping(srcRowIndex, newRowIndex, matEntrys);

        // The same index list and map are passed on, so each new row gets its unqualiqty and
        // baseqty from its own mapped entry.
        BillEntryRowOpUtil.setQtyValue(billView, model, srcRowIndex, newRowIndex, rowQtyMap,
                "unqualiqty", "baseqty");
    }


    /**
     * 拿到每一行的数量
     * @param srcRowIndex
     * @param newRowIndex
     * @param matEntrys
     * @return
     */
    private static Map<Integer, BillEntryQtyModel> getRowIndexQtyMapping(Integer srcRowIndex,
                                                     List<Integer> newRowIndex,
                                                     DynamicObjectCollection matEntrys) {
        Map<Integer, BillEntryQtyModel> rowQtyMap = BillEntryRowOpUtil.getRowIndexQtyMapping(matEntrys, "unqualiqty",
                "materielid", "unit", "baseunit", srcRowIndex, newRowIndex);
        // An empty map means no quantity was found to split from, so the exception stops the
        // calculation instead of writing nothing.
        if (rowQtyMap.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("未填写数量，拆分行数量金额等字段无法计算。",
                    "BadDealBillEntryRowOpFormPlugin_0","qmc-qcbd-formplugin", new Object[0]));
        } else {
            return rowQtyMap;
        }
    }
}
