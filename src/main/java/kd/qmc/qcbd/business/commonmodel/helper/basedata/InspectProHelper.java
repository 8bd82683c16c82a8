package kd.qmc.qcbd.business.commonmodel.helper.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.qmc.qcbd.common.util.ControlUtil;

/**
 * Helpers of the inspection project (qcbd_inspectpro).
 */
public class InspectProHelper {

    private static final String PROMATCHDIMEN = "promatchdimen";

    /** The preset match dimensions (qcbd_pro_matchdimen) every inspection project keeps. */
    private static final List<Long> PRESET_DIMENS = Arrays.asList(1615104834913007616L, 1599303399160004608L);

    /**
     * Sets the field to the value on every row, each set firing propertyChanged.
     */
    public static void setEntryValueEach(IDataModel model, DynamicObjectCollection rows, String fieldKey,
        Object value) {
        for (int i = 0; i < rows.size(); i++) {
            model.setValue(fieldKey, value, i);
        }
    }

    /**
     * Checks the match dimensions of the project: the new value of a change, or else the model's. They must hold
     * every preset dimension. An error goes into headErrs when given; on a change it is shown as a tip and the old
     * dimensions come back. The answer: "passCheck" ("true" when there is no error) and "chooseQmcRoute" ("true"
     * when a dimension stands for the process route qroute).
     */
    public static Map<String, String> validDataByPromatchDimen(IFormView view, List<String> headErrs,
        ChangeData changeData) {
        IDataModel model = view.getModel();
        Object value = changeData == null ? model.getValue(PROMATCHDIMEN) : changeData.getNewValue();
        List<DynamicObject> dimens = new ArrayList<>();
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                if (row.getDynamicObject("fbasedataid") != null) {
                    dimens.add(row.getDynamicObject("fbasedataid"));
                }
            }
        }
        List<Object> chosenIds = dimens.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        List<String> missing = new ArrayList<>();
        for (DynamicObject preset : QueryServiceHelper.query("qcbd_pro_matchdimen", "id,name",
            new QFilter("id", "in", PRESET_DIMENS).toArray())) {
            if (chosenIds.stream().noneMatch(id -> id.toString().equals(preset.getString("id")))) {
                missing.add(preset.getString("name"));
            }
        }
        Map<String, String> result = new HashMap<>(4);
        result.put("passCheck", String.valueOf(missing.isEmpty()));
        result.put("chooseQmcRoute",
            String.valueOf(dimens.stream().anyMatch(dimen -> "qroute".equals(dimen.getString("profield")))));
        if (!missing.isEmpty()) {
            String error = String.format(ResManager.loadKDString("匹配维度必须包含预置维度：%s。",
                "InspectProHelper_0", "qmc-qcbd-business"), String.join("、", missing));
            if (headErrs != null) {
                headErrs.add(error);
            }
            if (changeData != null) {
                view.showTipNotification(error);
                ControlUtil.setValueWithoutPropchange(model, view, PROMATCHDIMEN, changeData.getOldValue());
            }
        }
        return result;
    }
}
