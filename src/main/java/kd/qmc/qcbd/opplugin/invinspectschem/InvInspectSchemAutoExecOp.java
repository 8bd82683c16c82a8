/*
 * Builds inventory inspection requests for each scheme of the operation inside its transaction.
 * createRequests narrows the real-time inventory by the scheme's org and saved filter. It groups
 * the rows in memory by the values of the split reasons, and newRequest fills the header of each
 * new group. beginOperationTransaction then saves the requests one at a time and gathers their
 * keys for the message. The count and the ids cover all schemes of the operation together. The
 * requests of one scheme keep the order in which their first inventory row was loaded.
 */
package kd.qmc.qcbd.opplugin.invinspectschem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Operation autoexec of the inventory inspection scheme (qcbd_invimpschem): from the real-time inventory
 * (im_inv_realbalance) of the scheme's org that its data range admits, one inventory inspection request
 * (qcbd_invinspectapply) for each group of inventory rows alike in the scheme's split reasons, one material row a
 * inventory row. The result message is "<JSON array of the new request ids>#<text>".
 */
public class InvInspectSchemAutoExecOp extends AbstractOperationServicePlugIn {

    /**
     * Queried for the rows to inspect, and also the entity type against which the scheme's saved
     * filter is read, so that filter must name inventory fields.
     */
    private static final String INVENTORY = "im_inv_realbalance";
    private static final String REQUEST = "qcbd_invinspectapply";
    private static final String SYSTEM_TYPE = "qmc-qcbd-opplugin";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Keys of every request saved for every scheme of this operation, in save order; its size
        // is the count in the message.
        List<Object> requestIds = new ArrayList<>();
        for (DynamicObject scheme : e.getDataEntities()) {
            for (DynamicObject request : createRequests(scheme)) {
                // Each request is saved alone, only after createRequests has added all its
                // material rows; its key is read after the save call.
                SaveServiceHelper.save(new DynamicObject[] {request});
                requestIds.add(request.getPkValue());
            }
        }
        // The count fills %s; with no matching inventory the count is 0 and the id list is empty.
        String text = String.format(ResManager.loadKDString("已生成%s张库存请检单。", "InvInspectSchemAutoExecOp_0",
            SYSTEM_TYPE), requestIds.size());
        // For example, two requests with keys 11 and 12 give "[11,12]#" followed by the text
        // carrying the count 2.
        getOperationResult().setMessage(JSON.toJSONString(requestIds) + "#" + text);
    }

    private List<DynamicObject> createRequests(DynamicObject scheme) {
        // The org condition always applies, so the scheme must carry an org; a null org fails on
        // this line.
        QFilter filter = new QFilter("org", "=", scheme.getDynamicObject("org").getPkValue());
        String filterString = scheme.getString("filterstring_tag");
        // An empty saved filter leaves only the org condition.
        if (StringUtils.isNotEmpty(filterString)) {
            FilterBuilder builder = new FilterBuilder(MetadataServiceHelper.getDataEntityType(INVENTORY),
                SerializationUtils.fromJsonString(filterString, FilterCondition.class));
            builder.buildFilter();
            // A condition that builds to null adds nothing, and the org filter stands alone.
            if (builder.getQFilter() != null) {
                filter.and(builder.getQFilter());
            }
        }
        // Reasons keep the entry order and skip blank rows. A repeated reason adds the same value
        // twice to every key, so it doesn't change the grouping.
        List<String> splitReasons = new ArrayList<>();
        for (DynamicObject row : scheme.getDynamicObjectCollection("entryentity")) {
            if (StringUtils.isNotEmpty(row.getString("splitreason"))) {
                splitReasons.add(row.getString("splitreason"));
            }
        }
        Map<List<Object>, DynamicObject> requests = new LinkedHashMap<>();
        for (DynamicObject inventory : BusinessDataServiceHelper.load(INVENTORY, "id", filter.toArray())) {
            List<Object> key = new ArrayList<>();
            for (String splitReason : splitReasons) {
                // "quaorg" comes from the scheme rather than the inventory row, so it is the same
                // for every row of one scheme. Every other reason is read as an inventory property
                // of that name.
                Object value = "quaorg".equals(splitReason) ? scheme.get("quaorg") : inventory.get(splitReason);
                // Base data is reduced to its primary key so keys compare by id, and List equality
                // compares element by element. For example, reasons [warehouse, lotnum] give a key
                // such as [W1 key, "L1"], and two rows with that warehouse and lot share a
                // request. With no reasons every key is empty, and all rows go into one request.
                key.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            // The header is built only for the first row of a key; later rows of that key reuse
            // it.
            DynamicObject request = requests.computeIfAbsent(key, k -> newRequest(scheme));
            DynamicObject row = request.getDynamicObjectCollection("materialentry").addNew();
            // seq is the 1-based position just after addNew, so the first row gets 1 and the third
            // gets 3.
            row.set("seq", request.getDynamicObjectCollection("materialentry").size());
            row.set("materialid", inventory.get("material"));
            row.set("unit", inventory.get("unit"));
            row.set("applyqty", inventory.get("qty"));
            row.set("warehouseid", inventory.get("warehouse"));
            row.set("locationid", inventory.get("location"));
            row.set("lotnumber", inventory.get("lotnum"));
        }
        // No matching inventory yields an empty list, so nothing is saved for this scheme.
        return new ArrayList<>(requests.values());
    }

    private static DynamicObject newRequest(DynamicObject scheme) {
        DynamicObject request = BusinessDataServiceHelper.newDynamicObject(REQUEST);
        request.set("billstatus", "A");
        // The applying org falls back to the scheme's org when the scheme has no applyorg.
        request.set("org", scheme.get("applyorg") == null ? scheme.get("org") : scheme.get("applyorg"));
        request.set("inspecorg", scheme.get("quaorg"));
        // Links the request back to the scheme that produced it.
        request.set("invimpschem", scheme);
        return request;
    }
}
