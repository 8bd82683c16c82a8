/*
 * Answers inspection questions about a material from its configs (bd_inspect_cfg) in a use org,
 * limited to enable "1" and status "C". Both public methods run loadCfgs for each request and take
 * the first matching entry row from findCfgRow. isNeedInspectBat reports only whether such a row
 * exists, while ckInspectInfoBatch copies fields of the config and the row into a JSON object.
 */
package kd.qmc.qcbd.mservice;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料质检服务：按物料质检信息（bd_inspect_cfg）判断物料是否需检验、取物料质检信息
 */
public class MaterialInspectServiceImpl {

    private static final String CFG_ENTITY = "bd_inspect_cfg";

    private static final String CFG_FIELDS = "id,number,masterid,useorg,entryentity.inspecttype,entryentity.supplier";

    /**
     * 批量判断是否需检验：请求 {materialId, inspectOrgId, bizType, supplierId}，结果按请求的键给出 true/false
     */
    public Map<String, Boolean> isNeedInspectBat(Map<String, JSONObject> reqMap) {
        // Each request key maps to false when no row matches, which includes the case where the
        // material has no config.
        Map<String, Boolean> result = new HashMap<>(reqMap.size());
        for (Map.Entry<String, JSONObject> req : reqMap.entrySet()) {
            JSONObject reqObj = req.getValue();
            DynamicObject[] cfgs = loadCfgs(reqObj.get("materialId"), reqObj.get("inspectOrgId"));
            // bizType is compared with the number of the row's inspecttype, not with its id.
            result.put(req.getKey(), null != findCfgRow(cfgs, reqObj.getString("bizType"), reqObj.get("supplierId")));
        }
        return result;
    }

    /**
     * 批量取物料质检信息：请求 {materialid, userorg, biztype}，结果按请求给出匹配的质检信息（无则为空）
     */
    public Map<String, JSONObject> ckInspectInfoBatch(List<JSONObject> reqs) {
        Map<String, JSONObject> result = new LinkedHashMap<>(reqs.size());
        for (JSONObject req : reqs) {
            DynamicObject[] cfgs = loadCfgs(req.get("materialid"), req.get("userorg"));
            // supplierId is passed as null, so the supplier never narrows the match here.
            DynamicObject[] found = findCfgRow(cfgs, req.getString("biztype"), null);
            // The ordered JSON object keeps its fields in insertion order; a request with no match
            // maps to an empty object.
            JSONObject info = new JSONObject(true);
            if (null != found) {
                info.put("id", found[0].getPkValue());
                info.put("number", found[0].getString("number"));
                info.put("materialid", found[0].getDynamicObject("masterid").getPkValue());
                info.put("useorg", found[0].getDynamicObject("useorg").getPkValue());
                info.put("inspecttype", found[1].getDynamicObject("inspecttype").getString("number"));
                DynamicObject supplier = found[1].getDynamicObject("supplier");
                info.put("supplier", null == supplier ? null : supplier.getPkValue());
            }
            // The key is the request serialized as JSON, so two requests with equal content share
            // one key and the later result replaces the earlier one.
            result.put(req.toJSONString(), info);
        }
        return result;
    }

    /**
     * 物料在该组织下已审核、可用的质检信息
     */
    private DynamicObject[] loadCfgs(Object materialId, Object orgId) {
        QFilter filter = new QFilter("masterid", "=", materialId);
        filter.and("useorg", "=", orgId);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        return BusinessDataServiceHelper.load(CFG_ENTITY, CFG_FIELDS, filter.toArray());
    }

    /**
     * 第一条检验业务类型相符、供应商为空或相符的分录行：{质检信息, 分录行}；无则为 null
     */
    private DynamicObject[] findCfgRow(DynamicObject[] cfgs, String bizType, Object supplierId) {
        for (DynamicObject cfg : cfgs) {
            for (DynamicObject row : cfg.getDynamicObjectCollection("entryentity")) {
                DynamicObject inspectType = row.getDynamicObject("inspecttype");
                DynamicObject supplier = row.getDynamicObject("supplier");
                // A row with no supplier matches any request, and a null supplierId matches any
                // row; otherwise the pk strings must be equal. Example: a row with supplier 5
                // matches supplierId 5 but not 6.
                if (null != inspectType && inspectType.getString("number").equals(bizType)
                        && (null == supplier || null == supplierId || supplier.getPkValue().toString().equals(supplierId.toString()))) {
                    // The first match returns, so the order of configs and rows decides which one
                    // wins.
                    return new DynamicObject[] {cfg, row};
                }
            }
        }
        return null;
    }
}
