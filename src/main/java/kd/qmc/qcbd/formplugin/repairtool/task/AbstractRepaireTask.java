/*
 * Base for scheduled data-repair jobs: execute marks the item as in progress, runs validData
 * again, loads the records through the subclass's loadRepairData, lets repair change them in
 * memory, saves them in one call, and then sets the done or failed status. Subclasses supply
 * loadRepairData and repair. They may override initParam to copy page fields into the parameter
 * map, and validData to check those fields before the base emptiness check. loadData adds a
 * by-bill mode that narrows any subclass query to the selected entity and record ids.
 */
package kd.qmc.qcbd.formplugin.repairtool.task;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.qmc.qcbd.business.repairtool.DataRepairUpgradeHelper;

/**
 * 数据修复任务：引导页的页签校验数据（validData），调度执行修复（execute），修复项状态修复中为 "2"，完成为 "1"，失败为 "0"
 */
public abstract class AbstractRepaireTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(AbstractRepaireTask.class);

    /**
     * Resource project passed to ResManager.loadKDString for the message texts of the repair
     * tasks.
     */
    protected static final String SYSTEMTYPE = "qmc-qcbd-formplugin";

    /**
     * 系统配置：检验业务类型（旧下拉值 attrkey）到业务类型（id 为 attrvalue）的映射
     */
    protected static final Long BIZTYPE_REFLEX_ID = 1597180334154288128L;

    /**
     * 把本页签用到的页面字段放入参数
     */
    public void initParam(IFormView view, Map<String, Object> params) {
    }

    /**
     * 数据不能修复的原因；可以修复时为空
     */
    public String validData(Map<String, Object> params) {
        // Calls loadRepairData once here; execute calls it again after validation, so the repair
        // set is loaded twice per run.
        if (loadRepairData(params).isEmpty()) {
            return ResManager.loadKDString("没有需要修复的数据。", "AbstractRepaireTask_0", SYSTEMTYPE, new Object[0]);
        }
        // null means the data can be repaired; execute treats any non-empty message as a failure.
        return null;
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        String attrkey = (String) params.get("attrkey");
        // The status is set before the try, so a run that fails validation still passes through
        // "2" before the catch sets "0".
        DataRepairUpgradeHelper.updateDataStatus(attrkey, "2");
        Map<String, Object> result = new HashMap<>(4);
        try {
            // The check runs inside the try, so a returned message becomes an
            // IllegalStateException and takes the same failure path, ending up as errMsg.
            String msg = validData(params);
            if (StringUtils.isNotEmpty(msg)) {
                throw new IllegalStateException(msg);
            }
            List<DynamicObject> data = loadRepairData(params);
            repair(data, params);
            // Records are saved only after repair has returned for all of them; if repair throws,
            // save is never reached and the status becomes "0".
            SaveServiceHelper.save(data.toArray(new DynamicObject[0]));
            DataRepairUpgradeHelper.updateDataStatus(attrkey, "1");
            result.put("success", Boolean.TRUE);
        } catch (Exception e) {
            // Only the message is logged, not the stack trace.
            logger.error("repair " + attrkey + ": " + e.getMessage());
            DataRepairUpgradeHelper.updateDataStatus(attrkey, "0");
            result.put("success", Boolean.FALSE);
            result.put("errMsg", e.getMessage());
        }
        // The success flag, plus errMsg on failure, is sent back in both outcomes.
        feedbackCustomdata(result);
    }

    /**
     * 需要修复的记录
     */
    protected abstract List<DynamicObject> loadRepairData(Map<String, Object> params);

    /**
     * 修复记录（之后保存）
     */
    protected abstract void repair(List<DynamicObject> data, Map<String, Object> params);

    /**
     * 实体中满足条件的记录（读取 selectProperties）；按单据修复时只取所选实体对象的所选数据
     */
    protected DynamicObject[] loadData(String entity, String selectProperties, Map<String, Object> params, QFilter filter) {
        QFilter qFilter = filter;
        // By-bill mode queries only the entity named in entryobjectid, and only the
        // comma-separated ids in dataid_tag ANDed with the caller's filter. Example: entity
        // qcp_inspecpbill with entryobjectid qcbd_acceptrecord returns an empty array without
        // running a query.
        if (Boolean.TRUE.equals(params.get("isbyfixbill"))) {
            if (!StringUtils.equals(entity, (String) params.get("entryobjectid"))) {
                return new DynamicObject[0];
            }
            String dataIds = (String) params.get("dataid_tag");
            // The split ids stay strings; a null dataid_tag gives an empty list for the in filter.
            qFilter = new QFilter("id", "in", Arrays.asList(dataIds == null ? new String[0] : dataIds.split(",")));
            if (filter != null) {
                qFilter.and(filter);
            }
        }
        // In normal mode with no filter, a null filter array is passed on.
        return BusinessDataServiceHelper.load(entity, selectProperties, qFilter == null ? null : qFilter.toArray());
    }

    /**
     * 检验业务类型到业务类型的映射配置
     */
    protected static DynamicObject loadBizTypeReflex() {
        // Loads the qcbd_sysconfig record whose id is BIZTYPE_REFLEX_ID; callers read its
        // entryentity rows as attrkey to attrvalue pairs.
        return BusinessDataServiceHelper.loadSingle(BIZTYPE_REFLEX_ID, "qcbd_sysconfig");
    }
}
