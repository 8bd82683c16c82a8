/*
 * Keeps an entry grid in which each row maps a field of a chosen business entity (entityobject) to
 * the dimension selected in calfield. A click on billfieldname first passes showTip, which cancels
 * it if no row is selected, calfield is empty or the row has no entity. click then builds the
 * entity's field tree and keeps only fields whose property type equals that of the dimension's
 * profield in qcbd_inspectpro. It opens botp_selectfield as a modal dialog, and closedCallBack
 * writes the returned key and name to the first selected row. Changing calfield resets the grid,
 * changing entityobject clears the row's field, and the row operation clearcontents clears all
 * three values; it is locked unless the bill status is "A".
 */
package kd.qmc.qcbd.formplugin.basedata.inspectpro;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.qmc.qcbd.common.util.DynamicObjDataUtil;

/**
 * 检验项目字段映射
 */
public class InspectFieldMapFormPlugin extends AbstractFormPlugin {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registration makes both beforeClick and click fire for billfieldname.
        this.addClickListeners("billfieldname");
    }

    /**
     * 重写方法【包数据事件】
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getControl("entryentity");
        // The package data listener runs as grid data is packaged for display; it locks each
        // clearcontents item of a row whose bill status is not "A".
        entryGrid.addPackageDataListener(pkEvent -> {
            //非暂存状态时锁定清除操作
            DynamicObject parent = (DynamicObject) pkEvent.getRowData().getParent();
            // Rows with no parent bill object are left unchanged.
            if (ObjectUtils.isEmpty(parent)) {
                return;
            }
            String status = parent.getString("status");
            if (pkEvent.getSource() instanceof OperationColumn && "clearcontents".equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
                List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    if (!"A".equals(status)) {
                        operationColItem.setLocked(true);
                    }
                }
            }
        });
    }

    /**
     * 更新一下视图
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 单据操作标识
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // After these status operations the grid is repackaged, so the listener checks the lock
        // state again against the new status.
        if ("submit".equals(operateKey) || "audit".equals(operateKey) || "unsubmit".equals(operateKey) || "unaudit".equals(operateKey)) {
            this.getView().updateView("entryentity");
        }
    }


    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();

        switch (key) {
            case "billfieldname":
                // showTip can cancel the click, so the dialog opens only when calfield and the
                // row's entityobject are both set.
                showTip(evt);
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        // The first selected row, which showTip checked and setCloseBackValue writes to.
        int rowIndex = ((EntryGrid) this.getControl("entryentity")).getSelectRows()[0];
        String key = control.getKey();

        switch (key) {
            case "billfieldname":
                // The selected row index is passed along, so the field tree is built for that
                // row's entity.
                showSelectFieldPage(key, rowIndex);
                break;
            default:
                break;
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        String oprKey = op.getOperateKey();

        // The clearing goes to the row the model holds as current in entryentity.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        switch (oprKey) {
            case "clearcontents":
                // Entity, field key and field name are cleared together, so a row never keeps a
                // field of an entity it no longer names.
                this.getModel().setValue("entityobject", null, rowIndex);
                this.getModel().setValue("billfieldname", null, rowIndex);
                this.getModel().setValue("billfield", null, rowIndex);
                break;
            default:
                break;
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        String actionId = event.getActionId();
        Object returnData = event.getReturnData();

        switch (actionId) {
            case "billfieldname":
                // The action id is the control key given to CloseCallBack in showSelectFieldForm.
                setCloseBackValue(returnData, actionId);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        switch (name) {
            case "calfield":
                // 匹配维度变化时重置分录
                this.getModel().deleteEntryData("entryentity");
                this.getModel().createNewEntryRow("entryentity");
                break;
            case "entityobject":
                // A field picked for the previous entity may not exist in the new one, so the
                // field key and name are both cleared.
                this.getModel().setValue("billfieldname", null, rowIndex);
                this.getModel().setValue("billfield", null, rowIndex);
                break;
            default:
                break;
        }
    }


    private void showTip(BeforeClickEvent evt) {
        // 是否选择
        DynamicObject calField = this.getModel().getDataEntity().getDynamicObject("calfield");
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        // Only the first selected row is checked, and the same row index is used when the value
        // comes back. With no selected row there is no row to pick a field for.
        if (rows.length == 0) {
            evt.setCancel(true);
            return;
        }
        DynamicObject entityObject = DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "entityobject", rows[0]);

        // The calfield check comes first; with calfield set and selected row index 2 lacking an
        // entity, the message names row 3 (rows[0] + 1).
        if (Objects.isNull(calField)) {
            String tipStr = ResManager.loadKDString("请选择匹配维度。", "InspectFieldMapFormPlugin_0", "qmc-qcbd-formplugin");
            this.getView().showTipNotification(tipStr);
            evt.setCancel(true);
        } else if (Objects.isNull(entityObject)) {
            String tipStr = String.format(ResManager.loadKDString("请选择第%s行的单据实体。", "InspectFieldMapFormPlugin_1", "qmc-qcbd-formplugin"), rows[0] + 1);
            this.getView().showTipNotification(tipStr);
            evt.setCancel(true);
        }
    }


    private void showSelectFieldPage(String key, int row) {
        IDataModel model = this.getModel();
        DynamicObject calField = model.getDataEntity().getDynamicObject("calfield");
        // profield of the selected dimension is looked up as a property of qcbd_inspectpro; that
        // property's Java type is the type every offered field must share.
        String proField = calField.getString("profield");

        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("qcbd_inspectpro");
        IDataEntityProperty targetProperty = entityType.findProperty(proField);
        Class<?> type = targetProperty.getPropertyType();

        DynamicObject bussObj = DynamicObjDataUtil.getDataModelDynamicObjectData(model, "entityobject", row);
        String entityNumber = bussObj.getString("number");
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);

        // The tree is built with the target property as an option and is then filtered again by
        // exact type in recBillRemoveNodeEffect.
        PropTreeBuildOption option = new PropTreeBuildOption(null, targetProperty);

        TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(dataEntityType, option);


        // 节点过滤
        TreeNode afterNode = recBillRemoveNodeEffect(srcBillNode, dataEntityType, type);
        showSelectFieldForm(afterNode, key);
    }


    /**
     * 过滤节点属性，只保留与目标属性同类型的字段
     */
    private TreeNode recBillRemoveNodeEffect(TreeNode srcBillNode, MainEntityType dataEntityType, Class<?> type) {
        // Builds a new tree of root, entity nodes and matching field nodes from copies, leaving
        // the source tree unchanged.
        TreeNode rootNode = new TreeNode();
        rootNode.setId(srcBillNode.getId());
        rootNode.setText(srcBillNode.getText());
        List<TreeNode> treeNodes = srcBillNode.getChildren();
        if (Objects.isNull(treeNodes)) {
            return rootNode;
        }
        List<TreeNode> rootChilds = new ArrayList<>();

        for (TreeNode node : treeNodes) {
            TreeNode childNode = new TreeNode();
            childNode.setId(node.getId());
            childNode.setText(node.getText());

            List<TreeNode> childNodes = new ArrayList<>();
            List<TreeNode> fieldNodes = node.getChildren();
            // An entity node with no children is still kept, as an empty node.
            if (Objects.isNull(fieldNodes)) {
                rootChilds.add(childNode);
                continue;
            }

            for (TreeNode fieldNode : fieldNodes) {

                // 获取单据属性
                String fieldId = fieldNode.getId();
                // Each field node id is looked up among all fields of the row's entity to read its
                // property type.
                IDataEntityProperty property = dataEntityType.getAllFields().get(fieldId);
                Class<?> newType = property.getPropertyType();

                // 过滤出同一类型
                if (type.equals(newType)) {
                    TreeNode fieldCopy = new TreeNode();
                    fieldCopy.setId(fieldId);
                    fieldCopy.setText(fieldNode.getText());
                    childNodes.add(fieldCopy);
                }
            }
            childNode.setChildren(childNodes);
            // Entity nodes open expanded; an entity with no matching field stays as an expanded
            // node with an empty child list.
            childNode.setIsOpened(true);
            rootChilds.add(childNode);
        }

        rootNode.setChildren(rootChilds);
        rootNode.setIsOpened(true);

        return rootNode;
    }


    private void showSelectFieldForm(TreeNode srcBillNode, String key) {
        //选择字段弹框
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_selectfield");

        String nodesJson = SerializationUtils.toJsonString(srcBillNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, key));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }


    /**
     * 设置选择返回值
     */
    private void setCloseBackValue(Object returnData, String actionId) {
        EntryGrid entryGrid = this.getControl("entryentity");

        int[] rows = entryGrid.getSelectRows();
        // With no selected row, or an empty return as when the dialog closes without a pick,
        // nothing is written.
        if (rows.length <= 0) {
            return;
        }

        // 有无数据返回
        if (ObjectUtils.isEmpty(returnData)) {
            return;
        }
        int row = rows[0];
        // 返回字段校验
        if (validtorSelectField(returnData, actionId, row)) {
            DynamicObject bussObj = DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "entityobject", row);

            String entityNumber = bussObj.getString("number");
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
            String fieldName = dataEntityType.getAllFields().get(returnData).getDisplayName().getLocaleValue();

            // 去掉 "name" 后缀得到字段标识的属性名
            String key = actionId.substring(0, (actionId.length() - 4));
            // 设置属性字段
            this.getModel().setValue(key, returnData, row);
            this.getModel().setValue(actionId, fieldName, row);
        }
    }


    /**
     * 校验返回的字段
     */
    private boolean validtorSelectField(Object returnData, String actionId, int row) {
        boolean flag = false;
        // Any other action id yields false, so setCloseBackValue writes nothing for it.
        switch (actionId) {
            case "billfieldname":
                flag = validField(returnData, row);
                break;
            default:
                break;
        }
        return flag;
    }

    /**
     * 维度字段校验
     */
    private boolean validField(Object returnData, int row) {
        DynamicObject bussObj = DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "entityobject", row);

        String entityNumber = bussObj.getString("number");
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        Set<String> entryKeySet = dataEntityType.getAllEntities().keySet();
        String key = String.valueOf(returnData);

        // 选中的是实体节点（单据头或分录）则返回false
        if (!entryKeySet.contains(key) && !"billhead".equals(key)) {
            return true;
        }

        return false;
    }


}
