/*
 * Lets the user pick one field of the qcbd_inspectpro entity as a quality dimension. A click on
 * profieldname builds that entity's field tree and prunes it. The tree then goes as JSON to the
 * botp_selectfield modal dialog. The close callback carries the control key as its action id, so
 * closedCallBack recognises "profieldname". It then writes the picked field's key to profield and
 * its localized display name to profieldname.
 */
package kd.qmc.qcbd.formplugin.basedata.inspectpro;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * @Description 检验项目质检维度 表单插件
 */
public class InepectProDimenPlugin extends AbstractFormPlugin {


    /**
     * Field ids removed from the entryentity node of the tree, so none of these fields can be
     * offered as a dimension.
     */
    private static final String[] REMOCENODEIDS = {"samplepro", "inspectstd", "inspectorg", "inspectuser", "setuptype", "joininspectflag", "materieltype", "wstrspro"};



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only registered controls reach click, so without this the profieldname dialog never
        // opens.
        this.addClickListeners("profieldname");
    }



    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (StringUtils.equals("profieldname", key)) {
            // The control key also becomes the close callback id, which closedCallBack compares
            // against "profieldname".
            showSelectFieldPage(key);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        String actionId = event.getActionId();
        Object returnData = event.getReturnData();

        // Other dialogs closed on this form return other action ids and are ignored here.
        if (StringUtils.equals("profieldname", actionId)) {
            setCloseBackValue(returnData);
        }
    }


    /**
     * 设置选择返回值
     */
    private void setCloseBackValue(Object returnData) {
        // A null return, such as the dialog closing with nothing picked, or an entity node that is
        // no field, leaves both profieldname and profield unchanged.
        // qcbd_inspectpro 单据
        IDataEntityProperty field = Objects.isNull(returnData) ? null
                : MetadataServiceHelper.getDataEntityType("qcbd_inspectpro").getAllFields().get(returnData);
        if (Objects.nonNull(field)) {

            String fieldName = field.getDisplayName().getLocaleValue();

            // 设置字段名称及字段标识
            this.getModel().setValue("profieldname", fieldName);
            // The dialog returns the field key; profield stores it as is, while profieldname gets
            // the display name shown to the user.
            this.getModel().setValue("profield", returnData);
        }
    }


    /**
     * 维度属性 设置
     */
    private void showSelectFieldPage(String key) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("qcbd_inspectpro");

        EntityFieldTreeBuildOption option = new EntityFieldTreeBuildOption();

        // 字段集合
        TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(dataEntityType, option);

        // 需要删除的节点属性
        removeUselessNode(srcBillNode);
        // 选择字段弹框
        showSelectFieldForm(srcBillNode, key);
    }


    /**
     * 删除没用的节点属性
     */
    private void removeUselessNode(TreeNode srcBillNode) {
        // Pruning order: the subprojentry entity is dropped whole, then the header is cut to one
        // field, then listed fields leave entryentity, and last every field loses its sub-nodes.
        srcBillNode.deleteChildNode("subprojentry");
        TreeNode billheadNode = srcBillNode.getTreeNode("billhead");

        // 表头只保留业务类型字段
        billheadNode.getChildren().removeIf(o -> !StringUtils.equals("biztypeid", o.getId()));

        TreeNode entryNode = srcBillNode.getTreeNode("entryentity");
        entryNode.getChildren().removeIf(o -> ArrayUtils.contains(REMOCENODEIDS, o.getId()));

        // Clearing each field node's children removes deeper levels under a field, so the dialog
        // offers only direct fields of each remaining entity.
        for (TreeNode entityNode : srcBillNode.getChildren()) {
            for (TreeNode fieldNode : entityNode.getChildren()) {
                fieldNode.setChildren(null);
            }
        }
    }


    /**
     * 选择字段弹框
     */
    private void showSelectFieldForm(TreeNode srcBillNode, String sourceCtrlKey) {
        //选择字段弹框
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_selectfield");

        String nodesJson = SerializationUtils.toJsonString(srcBillNode);
        // The dialog reads its tree from the "treenodes" custom parameter as a JSON string.
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }


}
