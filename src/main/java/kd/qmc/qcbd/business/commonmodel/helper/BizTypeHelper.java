/*
 * Backs the business type field of a bill form. selectBizType limits the business type lookup to
 * the types the bill type entries list. qrouteDeal enables or locks the process route fields from
 * the chosen type's qrouteflag. When a material row already holds a material, biztypeChange does
 * not refresh the route fields itself: it caches the old type's key under BIZTYPE_TMP and opens an
 * OK/Cancel box. The answer comes back to the plugin under callback id biztypeChange, with the
 * cached key left in the page cache for that handler.
 */
package kd.qmc.qcbd.business.commonmodel.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 业务类型：单据可选的业务类型、更换业务类型时的确认、工艺路线字段的控制
 */
public class BizTypeHelper {

    /** 更换前的业务类型（主键）在页面缓存中的键，插件取消时据此恢复 */
    private static final String BIZTYPE_TMP = "biztypetmp";
    /**
     * The confirm box reports its answer under this id, so a callback handler has to match this
     * exact string.
     */
    private static final String CALLBACK_ID = "biztypeChange";
    /** 各单据的物料分录与物料字段 */
    private static final String[] MATERIAL_ENTRYS = {"materialentry", "matintoentity"};
    /**
     * Both material field spellings are tried on every row of each entry, so a row holding either
     * one counts as having a material.
     */
    private static final String[] MATERIAL_KEYS = {"materialid", "materielid"};
    /** 工艺路线相关字段，业务类型启用工艺路线时可录入 */
    private static final String[] QROUTE_KEYS = {"qroute", "processseq", "operationno", "oproperation"};

    /**
     * 业务类型F7：限定为单据类型（未选时为本单据的所有单据类型）所配的业务类型
     */
    public static void selectBizType(IDataModel model, IFormView view, ListShowParameter showParameter) {
        DynamicObject billType = (DynamicObject) model.getValue("billtype");
        // With no bill type chosen, every bos_billtype whose billformid is this form's entity is
        // loaded, and the business types of all their entries are pooled.
        List<DynamicObject> billTypes = billType != null ? Arrays.asList(billType)
                : Arrays.asList(BusinessDataServiceHelper.load("bos_billtype", "id,billformid,entryentity.biztype",
                        new QFilter[]{new QFilter("billformid", "=", view.getEntityId())}));
        List<Object> bizTypeIds = new ArrayList<>();
        for (DynamicObject type : billTypes) {
            for (DynamicObject row : type.getDynamicObjectCollection("entryentity")) {
                DynamicObject bizType = row.getDynamicObject("biztype");
                if (bizType != null) {
                    bizTypeIds.add(bizType.getPkValue());
                }
            }
        }
        // Any filter already on the list is replaced outright. If no entry row carries a business
        // type, the in filter is built from an empty id list.
        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", bizTypeIds));
    }

    /**
     * 业务类型变更：物料分录有数据时记下原业务类型并询问是否清空分录（回调标识 biztypeChange），
     * 否则直接按新业务类型控制工艺路线字段
     */
    public static void biztypeChange(Object oldValue, AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        // A null old value is a first pick, and a bill without materials has nothing to clear, so
        // both skip the prompt and only refresh the route fields.
        if (oldValue == null || !hasMaterial(plugin.getModel())) {
            qrouteDeal(view);
            return;
        }
        // The old key is stored before the prompt opens, so the earlier type can still be found
        // when the answer arrives.
        view.getPageCache().put(BIZTYPE_TMP, ((DynamicObject) oldValue).getPkValue().toString());
        view.showConfirm(ResManager.loadKDString("更换业务类型将清空物料分录，是否继续？", "BizTypeHelper_0", "qmc-qcbd-business", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_ID, plugin));
    }

    /**
     * 工艺路线字段：业务类型启用工艺路线（qrouteflag）时可录入，否则锁定
     */
    public static void qrouteDeal(IFormView view) {
        DynamicObject bizType = (DynamicObject) view.getModel().getValue("biztype");
        boolean routeEnable = bizType != null && bizType.getBoolean("qrouteflag");
        for (String key : QROUTE_KEYS) {
            // Some forms lack some of these fields, so a key is only enabled or locked when the
            // form has a control for it.
            if (view.getControl(key) != null) {
                view.setEnable(routeEnable, key);
            }
        }
    }

    private static boolean hasMaterial(IDataModel model) {
        DynamicObject bill = model.getDataEntity();
        for (String entryKey : MATERIAL_ENTRYS) {
            // Entries the form does not declare are skipped before getEntryEntity is asked for
            // them, so one helper serves bills with either material entry.
            if (bill.getDataEntityType().getProperty(entryKey) == null) {
                continue;
            }
            DynamicObjectCollection rows = model.getEntryEntity(entryKey);
            for (DynamicObject row : rows) {
                for (String materialKey : MATERIAL_KEYS) {
                    if (row.get(materialKey) != null) {
                        // One row with a material is enough, so the scan stops at the first one
                        // found.
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
