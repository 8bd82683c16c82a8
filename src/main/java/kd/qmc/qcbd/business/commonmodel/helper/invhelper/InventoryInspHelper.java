package kd.qmc.qcbd.business.commonmodel.helper.invhelper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Helpers of the inventory inspection: the inventory inspection requests (qcbd_invinspectapply).
 */
public class InventoryInspHelper {

    private static final String INV_INSPECT_APPLY = "qcbd_invinspectapply";

    /**
     * Opens the list of the inventory inspection requests of these ids in a new tab.
     */
    public static void showInspectPlanList(IFormView view, List<?> ids) {
        List<Long> requestIds = ids.stream().map(id -> ((Number) id).longValue()).collect(Collectors.toList());
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId(INV_INSPECT_APPLY);
        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", requestIds));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(showParameter);
    }
}
