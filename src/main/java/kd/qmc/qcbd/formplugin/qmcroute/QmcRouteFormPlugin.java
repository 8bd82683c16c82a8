/*
 * Keeps the operation numbers on the processentry1 rows valid and in step with a second field.
 * When operationno3 changes on a row, the new value is checked for duplicates among the other rows
 * and then against a pattern of one to five digits. A bad value is cleared on that row and on the
 * operationno row that the row's row3 field points to. A good value is copied to that operationno
 * row only when the row's parent3 matches the processseq of the row selected in entryentity. New
 * processentry1 rows get a default number based on ten times the row count.
 */
package kd.qmc.qcbd.formplugin.qmcroute;

import java.util.Objects;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.qmc.qcbd.common.util.DynamicObjDataUtil;

public class QmcRouteFormPlugin extends AbstractFormPlugin {

    /**
     * Accepts 1 to 99999 with no leading zero: "10" and "12345" pass, while "010" and "123456"
     * fail.
     */
    private static final String pattern = "^[1-9][0-9]{0,4}$";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //获取变化控件名
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Each changed row is handled on its own, using that row's index and new value.
        for (ChangeData changeData : changeSet) {
            int index = changeData.getRowIndex();
            Object newObject = changeData.getNewValue();
            switch (name) {
                case "operationno3":
                    setSaveEntityValue(index, newObject);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        //工单序路线信息分录新增行后事件
        String name = e.getEntryProp().getName();
       switch (name){
           case "processentry1":
               afterShowEntryAddRow();
               break;
           default:
               break;
       }
    }

    /**
     * Null values are ignored, so clearing a number runs no checks. The duplicate check runs
     * before the format check, and either failure shows a tip and returns without copying
     * anything.
     */
    private void setSaveEntityValue(int index, Object newObject) {
        //设置映射的值
        if (Objects.isNull(newObject)) {
            return;
        }
        IDataModel model = this.getModel();
        String newValue = String.valueOf(newObject);
        boolean repeated = isRepeat(index, newValue);
        // row3 holds the row index in the operationno entry that mirrors this row, and the same
        // index is used both for clearing and for copying.
        int row3 = DynamicObjDataUtil.getDataModelIntegerData(model, "row3", index);
        if (repeated) {
            this.getView().showTipNotification(ResManager.loadKDString("当前工序信息中工序分录的工序号输入重复，请修改。","QmcRouteFormPlugin_0","qmc-qcbd-formplugin",new Object[0]));
            // Both fields are cleared between beginInit and endInit, so the two grids are redrawn
            // explicitly just after.
            model.beginInit();
            model.setValue("operationno3", null, index);
            model.setValue("operationno", null, row3);
            model.endInit();
            this.getView().updateView("operationno3", index);
            this.getView().updateView("operationno", row3);
            return;
        }

        Pattern p = Pattern.compile(pattern);
        if (!p.matcher(newValue).find()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前工序信息中工序分录的工序号不符合规则，请输入5位以内的正整数。","QmcRouteFormPlugin_1","qmc-qcbd-formplugin",new Object[0]));
            model.beginInit();
            model.setValue("operationno3", null, index);
            model.setValue("operationno", null, row3);
            model.endInit();
            this.getView().updateView("operationno3", index);
            this.getView().updateView("operationno", row3);
            return;
        }
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // The first selected entryentity row supplies the processseq. The value is copied only
        // when the edited row's parent3 equals it, so rows of other sequences leave operationno
        // untouched.
        int seqrow = entryGrid.getSelectRows()[0];
        String parentno = DynamicObjDataUtil.getDataModelStringData(model, "processseq", seqrow);
        String parent3 = DynamicObjDataUtil.getDataModelStringData(model, "parent3", index);
        if (parentno.equals(parent3)) {
            model.setValue("operationno", newObject, row3);
        }

    }
    /***
     * 工序路线信息工序分录新增行后
     */
    private void afterShowEntryAddRow(){
        //获取工序分录默认生成工序号
        Integer count = this.getModel().getEntryRowCount("processentry1");
        // The new row is the last one, at index count - 1, and its default is count*10, so with
        // three rows it gets 30. If any other row, found by a seq that differs from count, already
        // holds that number, the new row gets count*10+1 instead, here 31.
        String prevalue = String.valueOf(count*10);
        DynamicObjectCollection col = this.getView().getModel().getEntryEntity("processentry1");
        for (DynamicObject obj : col){
            if (!count.equals(obj.getInt("seq"))){
                if (prevalue.equals(obj.getString("operationno3"))){
                    this.getModel().setValue("operationno3",count*10 + 1,count - 1);
                    return;
                }
            }
        }
        this.getModel().setValue("operationno3",prevalue,count-1);
    }

    /**
     * Compares the number with operationno3 on every row except the edited one, which is
     * recognised by a seq equal to rowIndex + 1. An empty entry never reports a repeat.
     */
    private boolean isRepeat(int rowIndex, String operationno) {
        DynamicObjectCollection col = this.getView().getModel().getEntryEntity("processentry1");
        if (col.isEmpty()) {
            return false;
        }
        for (DynamicObject obj : col) {
            String editedSeq = String.valueOf(rowIndex + 1);

            if (editedSeq.equals(obj.getString("seq"))) {
                continue;
            }
            if (operationno.equals(obj.getString("operationno3"))) {
                return true;
            }

        }
        return false;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setSkipNoField(true);
    }
}
