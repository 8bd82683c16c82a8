/*
 * Keeps an operator group's entry grid consistent on the edit form. Each row's department and
 * position are filled from the chosen operator, and edits or deletions are blocked for rows whose
 * key is referenced elsewhere. registerListener hooks the operator field's F7 picker and the
 * toolbar. afterBindData refills every row without marking the form dirty. beforeF7Select and
 * propertyChanged check a saved row's primary key with BaseDataRefrenceHelper against
 * "bd_operator" before the operator may change. beforeDoOperation runs checkRef on the selected
 * rows before "deleteentry" proceeds.
 */
package kd.qmc.qcbd.formplugin.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;

/**
 * <p>
 * <strong>业务员组：</strong>
 * 对QCBD（质量管理基础数据） 业务员组 （qcbd_qualityorg）的表单操作
 * </p>
 */
public class OperatorGroupFormPlugin extends AbstractBasePlugIn implements ClickListener, ItemClickListener, BeforeF7SelectListener {

    /**
     * A Long, so equals only matches a primary key that is itself a boxed Long 0. Rows or headers
     * whose key equals it skip every reference check below.
     */
    private static final Long ZERO = 0L;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap");
        // This registration is what makes beforeF7Select fire for the operator column.
        BasedataEdit operatorEidt = this.getControl("operator");
        operatorEidt.addBeforeF7SelectListener(this);
    }

    /**
     * Refills department and position for every entry row from its operator. Rows with no operator
     * get all four derived fields cleared.
     */
    private void setDeptAndPos() {
        DynamicObjectCollection operCol = this.getModel().getEntryEntity("entryentity");
        if (null == operCol) {
            return;
        }
        for (int i = 0; i < operCol.size(); i++) {
            DynamicObject user = operCol.get(i).getDynamicObject("operator");
            this.setDptAntPostion(user, i);
        }
        // The refill runs right after binding, so the dirty flag is reset; otherwise opening a
        // record would look like an unsaved edit.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

        int rowIndex = evt.getRow();
        String fieldKey = evt.getProperty().getName();
        switch (fieldKey) {
            case "operator":
                DynamicObject operator = (DynamicObject) this.getModel().getValue("operator", rowIndex);
                // An empty operator cell is a first pick, so no reference check is needed.
                if (operator == null) {
                    break;
                }
                DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", evt.getRow());
                // Only a row with a real key can be referenced; a key equal to 0 is skipped.
                if (rowEntity != null && !ZERO.equals(rowEntity.getPkValue())) {
                    boolean isRef = BaseDataRefrenceHelper.isRefrenced("bd_operator", rowEntity.getPkValue());
                    if (isRef) {
                        String tip = String.format(ResManager.loadKDString("第%d行业务员存在引用，不允许修改。",
                                "OperatorGroupFormPlugin_0", "qmc-qcbd-formplugin"), evt.getRow() + 1);
                        this.getView().showTipNotification(tip);
                        // Cancelling stops the F7 list from opening, so the referenced row's
                        // operator cannot be replaced through the picker.
                        evt.setCancel(true);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 动作前校验
     *
     * @param evt
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        AbstractOperate op = (AbstractOperate) evt.getSource();
        if (Objects.equals("deleteentry", op.getOperateKey())) {
            EntryGrid grid = this.getControl("entryentity");
            // The selected indices are zero-based. checkRef returns one-based row numbers:
            // selecting rows 0 and 2 where only index 2 is referenced shows "[3]".
            int[] curIndex = grid.getSelectRows();
            List<Integer> ref = this.checkRef(curIndex);
            // checkRef returns null for an empty selection or an unsaved header; both mean nothing
            // blocks the delete.
            if (ref != null && !ref.isEmpty()) {
                String msg = String.format(
                        ResManager.loadKDString("第%s行分录存在引用，无法删除。",
                                "OperatorGroupFormPlugin_1", "qmc-qcbd-formplugin"), Arrays.toString(ref.toArray()));
                this.getView().showErrorNotification(msg);
                evt.setCancel(true);
            }
        }
    }


    /**
     * 属性变化事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] valueSet = e.getChangeSet();
        for (int i = 0; i < valueSet.length; i++) {
            Object newValue = valueSet[i].getNewValue();
            Object oldValue = valueSet[i].getOldValue();
            // Proceeds when the value is cleared or actually differs. A null new value always
            // passes, even if the old one was also null.
            if (newValue == null || !newValue.equals(oldValue)) {
                int index = valueSet[i].getRowIndex();
                String propName = e.getProperty().getName();
                switch (propName) {
                    case "operator":
                        // A null old value is a first assignment, so it falls through to a plain
                        // refill with no reference check.
                        if (oldValue != null) {
                            DynamicObject rowEntity = valueSet[i].getDataEntity();
                            if (rowEntity != null && !ZERO.equals(rowEntity.getPkValue())) {
                                boolean isRef = BaseDataRefrenceHelper.isRefrenced("bd_operator", rowEntity.getPkValue());
                                if (isRef) {
                                    String tip = String.format(ResManager.loadKDString("第%d行业务员存在引用，不允许修改。",
                                            "OperatorGroupFormPlugin_0", "qmc-qcbd-formplugin"), index + 1);
                                    // Throwing ends the handler with the tip as the error message.
                                    // Any later changes in the same change set are not handled.
                                    throw new KDBizException(tip);
                                }
                                this.setDptAntPostion((DynamicObject) newValue, index);
                                break;
                            } else {
                                this.setDptAntPostion((DynamicObject) newValue, index);
                                break;
                            }
                        }
                        this.setDptAntPostion((DynamicObject) newValue, index);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 业务数据引用检查
     *
     * @param selIndexs
     * @return
     */
    private List<Integer> checkRef(int[] selIndexs) {
        // Null rather than an empty list signals there is nothing to check; the caller handles
        // both the same way.
        if (selIndexs.length <= 0) {
            return null;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        if (dataEntity.getPkValue() == null) {
            return null;
        }
        if (ZERO.equals(dataEntity.getPkValue())) {
            return null;
        }

        DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("entryentity");
        if (entry == null || entry.size() == 0) {
            return null;
        }
        List<Integer> refSeq = new ArrayList<Integer>(selIndexs.length);
        for (int index : selIndexs) {
            // Assumes every selected index lies inside the entry collection read from the data
            // entity.
            DynamicObject row = entry.get(index);
            DynamicObject oper = row.getDynamicObject("operator");
            if (oper == null) {
                continue;
            }
            Long entryId = (Long) row.getPkValue();
            if (entryId != null && 0L != entryId.longValue()) {
                // References held by "pur_bizperson" are excluded, so they alone never block a
                // delete.
                List<String> ignoreRefEntityIds = new ArrayList<String>();
                ignoreRefEntityIds.add("pur_bizperson");
                Map<Object, BaseDataCheckRefrenceResult> checkRefrenced = BaseDataRefrenceHelper.checkRefrenced(
                        "bd_operator", new Object[]{entryId},
                        ignoreRefEntityIds, null, null);
                if (checkRefrenced != null && checkRefrenced.size() > 0) {
                    // Stored one-based so the message matches the row numbers shown to the user.
                    refSeq.add(index + 1);
                }
            }
        }
        return refSeq;
    }

    /**
     * 带出业务员部门和岗位
     *
     * @param user
     * @param index
     */
    private void setDptAntPostion(DynamicObject user, int index) {
        // A null user clears department, position, operatorname and operatornumber. Otherwise only
        // department and position are set, both from the first row of the user's own entryentity.
        // An operator with no such rows leaves the row's current values untouched.
        IDataModel model = this.getModel();

        if (user == null) {
            model.setValue("dpt", null, index);
            model.setValue("position", null, index);
            model.setValue("operatorname", null, index);
            model.setValue("operatornumber", null, index);
            return;
        }
        DynamicObjectCollection userCol = user.getDynamicObjectCollection("entryentity");
        if (null == userCol || userCol.size() == 0) {
            return;
        }

        Object position = userCol.get(0).getLocaleString("position");
        // Department is written as its id, for example a department object with id 42 becomes 42L;
        // a missing department becomes null.
        Long dpt = userCol.get(0).get("dpt") != null ? ((DynamicObject) userCol.get(0).get("dpt")).getLong("id") : null;
        model.setValue("dpt", dpt, index);
        model.setValue("position", position, index);
    }

    /**
     * 实现页面数据绑定后事件处理
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setDeptAndPos();
    }
}
