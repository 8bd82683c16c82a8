/*
 * Form plugin for the incoming-material acceptance record bill, with hooks that share the bill's
 * data model. It filters two pickers: business type through a shared helper, and transaction type
 * by the chosen business type. When a new bill is created it applies bill-type logic and fills a
 * default transaction type from the organization and business type. When the business type is
 * cleared, it clears the transaction type. It checks the draw operation before it runs. Deleting
 * entry rows on a saved bill goes in two passes: beforeDoOperation cancels and asks for
 * confirmation, and confirmCallBack reissues the operation with a flag.
 */
package kd.qmc.qcbd.formplugin.acceptrecord;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.qmc.qcbd.business.commonmodel.helper.BillTypeHelper;
import kd.qmc.qcbd.business.commonmodel.helper.BizTypeHelper;
import kd.qmc.qcbd.business.commonmodel.helper.basedata.TransacTypeHelper;
import kd.qmc.qcbd.common.enums.ErrorTypeEnum;
import kd.qmc.qcbd.common.errorcode.QmcBaseErrorCode;
import kd.qmc.qcbd.common.errorcode.QmcErrorCode;
import kd.qmc.qcbd.common.errorcode.QmcErrorCodeUtils;
import kd.qmc.qcbd.common.util.DynamicObjDataUtil;

/**
 * packageName kd.qmc.qcbd.formplugin.acceptrecord
 * desc  来料验收记录单编辑插件
 *
 */
public class AcceptRecordEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Picker listeners are attached here so the filters in beforeF7Select are in place before
     * either picker opens.
     */
    @Override
    public void registerListener(EventObject e) {
        // 注册F7（事前）
        this.addF7Listener(this, "transactype", "biztype");
    }

    /**
     * f7事前过滤选单字段的值
     * @param event
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // The property name tells which of the two registered pickers fired; any other name falls
        // to the default branch and nothing is done.
        String sourceId = event.getProperty().getName();
        IDataModel model = this.getModel();
        // The cast assumes every picker handled here opens a list form, which the transaction type
        // filter needs.
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        switch(sourceId) {
            case "biztype":
                // 业务类型选择由通用工具类处理
                BizTypeHelper.selectBizType(model, this.getView(), showParameter);
                break;
            // 交易类型
            case "transactype":
                this.beforeTransactypeF7(event, showParameter);
                break;
            default:
                break;
        }
    }

    /**
     * 编辑页面 afterCreateNewData
     * 1、单据类型变化逻辑
     * 2、默认交易类型
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Bill-type logic runs before the default transaction type is read, and a default is
        // looked up only when both organization and business type already hold values.
        super.afterCreateNewData(e);
        // 模型
        IDataModel model = this.getModel();
        // 单据类型变化逻辑
        BillTypeHelper.billTypeChange(this.getView());
        // 业务类型
        DynamicObject bizType = DynamicObjDataUtil.getDataModelDynamicObjectData(model, "biztype");
        // 组织
        DynamicObject org = DynamicObjDataUtil.getDataModelDynamicObjectData(model, "org");
        // 非空校验
        if (Objects.nonNull(org) && Objects.nonNull(bizType)) {
            Long orgId = org.getLong("id");
            Long bizTypeId = bizType.getLong("id");
            // 默认交易类型
            DynamicObject firstDefaultTransacType = TransacTypeHelper.getFirstDefaultTransacType(orgId, bizTypeId);
            model.setValue("transactype", firstDefaultTransacType);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String fieldName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Each change row is handled on its own, so a billtype change with several rows reruns the
        // helper once per row.
        for (ChangeData changeData : changeSet) {
            Object newValue = changeData.getNewValue();
            switch(fieldName) {
                case "billtype":
                    // 单据类型变化逻辑
                    BillTypeHelper.billTypeChange(this.getView());
                    break;
                case "biztype":
                    // Only a cleared business type resets the transaction type; picking another
                    // non-null business type leaves the current transaction type as it is.
                    if (Objects.isNull(newValue)) {
                        // 业务类型为空时，清除交易类型
                        model.setValue("transactype", null);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        // 操作标识
        String operateKey = formOperate.getOperateKey();
        // Operation keys other than draw and deleteentry pass through with no extra check.
        switch (operateKey) {
            case "draw":
                // 校验组织、业务类型
                this.drawBeforeDoOpr(args);
                break;
            case "deleteentry":
                // 删除分录
                this.showConfirmInfo(args, formOperate);
                break;
        }
    }


    /**
     * 单据的f7字段添加事前操作监听
     *
     * @param form
     * @param f7Name
     */
    private void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        BasedataEdit f7Control = null;
        for (String name : f7Name) {
            f7Control = (BasedataEdit) this.getView().getControl(name);
            if (null != f7Control) {
                f7Control.addBeforeF7SelectListener(form);
            }
        }
    }

    /**
     * draw 操作前检查组织和业务类型
     * @param args
     */
    private void drawBeforeDoOpr(BeforeDoOperationEventArgs args) {
        QmcErrorCode qmcErr = null;
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        // Organization is checked first, and the business type check below runs only when no error
        // is set yet, so with both missing only the organization message shows.
        if (org == null) {
            qmcErr = QmcBaseErrorCode.getErrorInfo(ErrorTypeEnum.Msg_MustZJOrg);
        }

        DynamicObject biztype = (DynamicObject)this.getModel().getValue("biztype");
        if (qmcErr == null && biztype == null) {
            qmcErr = QmcBaseErrorCode.getErrorInfo(ErrorTypeEnum.Msg_MustBizType);
        }

        if (qmcErr != null) {
            QmcErrorCodeUtils.showMessge(this.getView(), qmcErr);
            // Cancelling stops the draw, so it never runs without an organization and a business
            // type.
            args.setCancel(true);
        }
    }

    private void showConfirmInfo(BeforeDoOperationEventArgs args, FormOperate operate) {
        // Only a bill loaded from the database gets the prompt; on a new, unsaved bill, entry rows
        // are deleted at once.
        boolean isFromDb = this.getModel().getDataEntity(true).getDataEntityState().getFromDatabase();
        // The opt_onfirm variable is set only in confirmCallBack, so its presence marks the second
        // pass and lets the deletion go ahead.
        if (isFromDb && !operate.getOption().containsVariable("opt_onfirm")) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("deleteentry", this);
            this.getView().showConfirm(ResManager.loadKDString("该单据的物料分录已生成验收编号，删除分录或单据后，将清除物料分录在来料检验单中的验收编号。", "AcceptRecordEdit_0", "qmc-qcbd-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
            // The first attempt is always cancelled here; the rows are removed only when
            // confirmCallBack invokes the operation again.
            args.setCancel(true);
        }

    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The callback id must match the one passed to showConfirm, and any result other than Yes
        // leaves the entry rows untouched.
        if (StringUtils.equals("deleteentry", messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("opt_onfirm", "true");
            // This reruns deleteentry through beforeDoOperation, which now finds opt_onfirm and
            // does not prompt again.
            this.getView().invokeOperation("deleteentry", operateOption);
        }

    }

    /**
     * 交易类型
     *
     * @param event
     * @param showParameter
     */
    private void beforeTransactypeF7(BeforeF7SelectEvent event,
                                     ListShowParameter showParameter) {
        DynamicObject bizType = DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "biztype");
        if (Objects.nonNull(bizType)) {
            // 按业务类型过滤交易类型
            showParameter.getListFilterParameter().setFilter(new QFilter("entryentity.biztype", "=", bizType.getPkValue()));
        } else {
            // 未选择业务类型
            event.setCancel(Boolean.TRUE);
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务类型。", "AcceptRecordEdit_1", "qmc-qcbd-formplugin", new Object[0]));
        }
    }
}
