package kd.qmc.qcbd.business.commonmodel.helper.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.qmc.qcbd.common.util.ControlUtil;

/**
 * View helpers shared by the inspection forms.
 */
public class CommonViewControlHelper {

    /**
     * Makes the first row of the entry current and selected, so its sub-entry shows; nothing when it has no rows.
     * The material key names the entry's material field; the first row is taken whatever it holds.
     */
    public static void selectFirstMatRow(IDataModel model, IFormView view, String entryKey, String materialKey) {
        if (model.getEntryRowCount(entryKey) == 0) {
            return;
        }
        ControlUtil.selectEntryRow(model, view, entryKey, 0);
    }

    /**
     * 关联组织F7：只列出给定组织及其委托的组织（各职能）；没有组织时不限
     */
    public static void beforeRelationOrgF7(BeforeF7SelectEvent e, List<Long> orgIds) {
        Set<Long> relationIds = new LinkedHashSet<>(16);
        for (Long orgId : orgIds) {
            if (orgId == null) {
                continue;
            }
            relationIds.add(orgId);
            DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
            if (org != null && org.getDataEntityType().getProperty("delegations") != null) {
                for (DynamicObject row : org.getDynamicObjectCollection("delegations")) {
                    Object toOrg = row.get("toorg");
                    Object toOrgId = toOrg instanceof DynamicObject ? ((DynamicObject) toOrg).getPkValue() : toOrg;
                    if (toOrgId != null) {
                        relationIds.add(Long.valueOf(toOrgId.toString()));
                    }
                }
            }
        }
        if (!relationIds.isEmpty()) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", new ArrayList<>(relationIds)));
        }
    }

    /**
     * Shows the supplier fields of the material rows (supplyorg, supplydep) for a business type of incoming material,
     * hides them for one of production (its route fields enabled, qrouteflag); fields the form lacks are left alone.
     */
    public static void bizTypeChangeFieldVisible(IDataModel model, IFormView view) {
        DynamicObject bizType = (DynamicObject) model.getValue("biztype");
        boolean production = bizType != null && bizType.getBoolean("qrouteflag");
        String[] keys = Arrays.stream(new String[] {"supplyorg", "supplydep"}).filter(key -> view.getControl(key) != null)
            .toArray(String[]::new);
        if (keys.length > 0) {
            view.setVisible(!production, keys);
        }
    }
}
