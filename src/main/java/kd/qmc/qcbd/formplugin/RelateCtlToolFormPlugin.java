/*
 * Lists, for the pages of the chosen clouds or apps, every field that references a chosen base
 * data entity, or every multi-language text field, and fills the "entryentity" grid with one row
 * per match. A click on the "getmetadata" button goes through search into GetMetadata.doSearch.
 * That method reads the form's cloud, app, base data and extract-style fields and queries the page
 * list from the metadata database. It then loads each page's entity type, and filterMetadata walks
 * its fields, recursing into entries and reporting each one to a callback. Matching fields become
 * rows built by ResultBuilder, and populateEntryEntity replaces the grid's rows with them.
 */
package kd.qmc.qcbd.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.qmc.qcbd.common.util.DynamicObjDataUtil;

/**
 * Handles clicks on the three buttons and the opening of the app selector; toolbar item clicks
 * reach itemClick, whose body is empty.
 */
public class RelateCtlToolFormPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {

    private static final Log LOG = LogFactory.getLog(RelateCtlToolFormPlugin.class);

    /**
     * Key of the single base data field whose number is searched for in the pages' fields.
     */
    private static final String FORMNUMBER = "formnumber";

    /**
     * Key of the multi-select cloud field; at least one cloud is required before the app selector
     * opens or a search runs.
     */
    private static final String MULBASEDATCLOUD = "mulbasedatcloud";

    /**
     * Key of the multi-select app field; when it has values, the page query filters by app instead
     * of by cloud.
     */
    private static final String MULBASEDATAAPP = "mulbasedataapp";

    //按钮tag定义
    private static final String[] BUTTON_TAGS = {"getf7", "getmetadata", "getplugin"};

    private static final String CONSTANT_NUMBER = "number";

    /**
     * Each row of a multi-select base data collection keeps the selected item's id under this key.
     */
    private static final String CONSTANT_FBASEDATAID_ID = "fbasedataid_id";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All three button keys go to click; only the second one starts a search.
        this.addClickListeners(BUTTON_TAGS);
        IFormView formView = this.getView();
        // The cast assumes the app control is a multi-select base data edit.
        MulBasedataEdit mulBasedataEdit = formView.getControl(MULBASEDATAAPP);
        mulBasedataEdit.addBeforeF7SelectListener(this);
        Toolbar toolbar = formView.getControl("advcontoolbarap");
        toolbar.addItemClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (e.getProperty().getName().equals(MULBASEDATCLOUD)) {
            // Clears the chosen apps when the clouds change, so the app selection cannot keep apps
            // from clouds that are no longer chosen.
            this.getModel().setValue(MULBASEDATAAPP, "");
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the app selector is filtered; any other F7 opens unchanged.
        if (!evt.getProperty().getName().equals(MULBASEDATAAPP)) {
            return;
        }
        // 获取mulbasedatcloud对象
        MulBasedataDynamicObjectCollection mulbasedatcloud  = (
                MulBasedataDynamicObjectCollection) this.getModel()
                .getValue(MULBASEDATCLOUD);
        List<Object> cloudIdList = new ArrayList<>();
        // With no cloud chosen, the selector is cancelled and a tip is shown instead.
        if (Objects.isNull(mulbasedatcloud) || mulbasedatcloud.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择所属云",
                    "GetRelateFormPlugin_0", "qmc-qcbd-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        for (DynamicObject dynamicObject : mulbasedatcloud) {
            cloudIdList.add(dynamicObject.get(CONSTANT_FBASEDATAID_ID));
        }
        if (cloudIdList.isEmpty()) {
            return;
        }
        // Limits the app list to apps whose cloud is among the chosen ones; the set drops
        // duplicate ids. For example, with clouds A and B chosen, only apps of A or B are offered.
        QFilter qFilter = new QFilter("bizcloud", "in", new HashSet<>(cloudIdList));
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    @Override
    public void itemClick(ItemClickEvent event) {
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast relies on the click coming only from the registered buttons.
        Button bt = (Button) evt.getSource();
        String keyValue = bt.getKey();
        IDataModel dataModel = this.getModel();
        search(keyValue, dataModel);
    }


    private void search(String keyValue, IDataModel dataModel) {

        // The end log prints elapsed milliseconds, not an end time; a search taking 1.5 s logs
        // 1500.
        long startTime = System.currentTimeMillis();

        LOG.info(ResManager.loadKDString("提取操作开始时间：", "RelateCtlToolFormPlugin_0",
                "qmc-qcbd-formplugin", new Object[0]) + startTime);

        // Index 1 is "getmetadata"; "getf7" and "getplugin" clicks only write the two log lines.
        if (BUTTON_TAGS[1].equals(keyValue)) {
            new GetMetadata().doSearch(dataModel, getView());
        }

        LOG.info(ResManager.loadKDString("提取操作结束时间：", "RelateCtlToolFormPlugin_1",
                "qmc-qcbd-formplugin", new Object[0])
                + (System.currentTimeMillis() - startTime));
    }

    /**
     * For each top-level field, calls the callback with {key, display name, "", ""} and the
     * referenced entity number. A null name or display name becomes "". An item-class field calls
     * it once per entity it can reference. A multi-language text field passes "" as the entity, so
     * the callback can match it by type. Entry fields are handed to filterEntryEntityBaseData, and
     * fields of other types are not reported.
     */
    private void filterMetadata(DataEntityPropertyCollection properties,
            BiConsumer<String[], String> biConsumer) {
        for (IDataEntityProperty pro : properties) {
            String subPropertyKey = "";
            String subPropertyName = "";
            String propertyKey = pro.getName() != null ? pro.getName() : "";
            String propertyName = pro.getDisplayName() != null ? pro.getDisplayName().toString() : "";
            if (pro instanceof ItemClassTypeProp) {
                List<String> basedataNames = ((ItemClassTypeProp) pro).getBaseEntityIds();
                for (String basedataName : basedataNames) {
                    biConsumer.accept(new String[]{propertyKey, propertyName,
                            subPropertyKey, subPropertyName}, basedataName);
                }
            } else if (pro instanceof MulBasedataProp) {
                String basedataName = ((MulBasedataProp) pro).getBaseEntityId();
                biConsumer.accept(new String[]{propertyKey, propertyName,
                        subPropertyKey, subPropertyName}, basedataName);
            } else if (pro instanceof BasedataProp) {
                String basedataName = ((BasedataProp) pro).getBaseEntityId();
                biConsumer.accept(new String[]{propertyKey, propertyName,
                        subPropertyKey, subPropertyName}, basedataName);
            } else if (pro instanceof EntryProp) {
                // The entry's own key and name go into the first two slots; its sub-fields fill
                // the last two.
                filterEntryEntityBaseData(biConsumer, (EntryProp) pro, propertyKey, propertyName);
            } else if (pro instanceof MuliLangTextProp) {
                biConsumer.accept(new String[]{propertyKey, propertyName,
                        subPropertyKey, subPropertyName}, "");
            }
        }
    }

    /**
     * Reports base data fields inside an entry as {entry key, entry name, sub key, sub name}.
     * Unlike the top level, multi-language text fields are not reported here.
     */
    private void filterEntryEntityBaseData(BiConsumer<String[], String> biConsumer, EntryProp entryProp, String propertyKey, String propertyName) {
        DataEntityPropertyCollection properties = entryProp._collectionItemPropertyType.getProperties();
        for (IDataEntityProperty pro : properties) {
            String subPropertyKey = pro.getName() != null ? pro.getName() : "";
            String subPropertyName = pro.getDisplayName() != null ? pro.getDisplayName().toString() : "";
            if (pro instanceof ItemClassTypeProp) {
                List<String> basedataNames = ((ItemClassTypeProp) pro).getBaseEntityIds();
                for (String basedataName : basedataNames) {
                    biConsumer.accept(new String[]{propertyKey, propertyName,
                            subPropertyKey, subPropertyName}, basedataName);
                }
            } else if (pro instanceof MulBasedataProp) {
                String basedataName = ((MulBasedataProp) pro).getBaseEntityId();
                biConsumer.accept(new String[]{propertyKey, propertyName,
                        subPropertyKey, subPropertyName}, basedataName);
            } else if (pro instanceof BasedataProp) {
                String basedataName = ((BasedataProp) pro).getBaseEntityId();
                biConsumer.accept(new String[]{propertyKey, propertyName,
                        subPropertyKey, subPropertyName}, basedataName);
            } else if (pro instanceof EntryProp) {
                // A nested entry receives the outer entry's key and name, so its fields are
                // reported under the top-level entry key, not under the nested entry's key.
                filterEntryEntityBaseData(biConsumer, (EntryProp) pro, propertyKey, propertyName);
            }
        }
    }

    /**
     * Replaces all rows of the entry with resultList. Each inner list is one row whose values line
     * up with fields by position. An empty resultList leaves the grid empty, so every search
     * replaces the previous results.
     */
    private void populateEntryEntity(List<List<String>> resultList, String[] fields, String entryKey) {
        // 插入 单据体分录
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter tvs = new TableValueSetter(fields);
        for (List<String> result : resultList) {
            // Each row must have as many values as fields, here six.
            tvs.addRow(result.toArray());
        }

        // 删除分录
        model.deleteEntryData(entryKey);

        // 使用TableValueSetter创建分录数据
        model.batchCreateNewEntryRow(entryKey, tvs);

        model.endInit();
        // Model changes made inside beginInit and endInit are only shown once the entry control is
        // refreshed here.
        getView().updateView(entryKey);
    }

    /**
     * Collects one result row's cell values in call order; callers must append cloud, app, page,
     * property key, property name and cross-app flag, in that order, to match GetMetadata's column
     * keys.
     */
    static class ResultBuilder {

        // 使用最终的列表来构建结果
        private final List<String> list = new ArrayList<>();

        protected ResultBuilder() {
        }

        protected ResultBuilder setParam(String param) {
            list.add(param);
            return this;
        }

        /**
         * Whether a sub-field is present is decided by a blank sub name. For example, entry
         * "entryentity"/"Details" with sub-field "material"/"Material" gives
         * "entryentity.material" and "Details.Material".
         */
        protected ResultBuilder setProperty(String propertyKey, String propertyName, String subPropertyKey, String subPropertyName) {
            if (StringUtils.isBlank(subPropertyName)) {
                list.add(propertyKey);
                list.add(propertyName);
            } else {
                list.add(propertyKey + "." + subPropertyKey);
                list.add(propertyName + "." + subPropertyName);
            }
            return this;
        }

        /**
         * Adds "no" when the page's app number equals the base data's app number, and "yes"
         * otherwise. Objects.equals counts two nulls as equal, so a page without an app number
         * gets "no" when the base data app number is also unset.
         */
        protected ResultBuilder isCrossApp(String appNumber, String baseDataAppNumber) {
            if (Objects.equals(appNumber, baseDataAppNumber)) {
                // 否
                list.add(ResManager.loadKDString("否", "RelateCtlToolFormPlugin_6",
                        "qmc-qcbd-formplugin", new Object[0]));
            } else {
                // 是
                list.add(ResManager.loadKDString("是", "RelateCtlToolFormPlugin_5",
                        "qmc-qcbd-formplugin", new Object[0]));
            }
            return this;
        }

        private List<String> build() {
            // Returns the collected list itself rather than a copy.
            return list;
        }
    }

    /**
     * A new instance is made for each search. getPagesInfoMaps sets baseDataNumber and
     * baseDataAppNumber, and doSearch's callback reads them afterwards, so getPagesInfoMaps must
     * run first. Both fields stay null unless the extract style is "1".
     */
    private class GetMetadata {

        private String baseDataNumber;

        private String baseDataAppNumber;

        private static final String ENTRYENTITY_TAG = "entryentity";

        /**
         * Column keys of the result grid, in the order ResultBuilder appends values.
         */
        private final String[] fields = new String[]{"cloud", "app", "page",
                "propertykey", "propertyname", "iscrossapp"};

        protected void doSearch(IDataModel dataModel, IFormView formView) {
            // 获取选中的页面信息
            List<Map<String, String>> pagesInfoMaps = getPagesInfoMaps(dataModel, formView);
            // 提取方式
            String extractstyle = DynamicObjDataUtil.getDataModelStringData(dataModel, "extractstyle");
            // An empty page list, which is also what failed checks return, leaves the grid as it
            // was. A non-empty list with no matching fields clears the grid.
            if (!CollectionUtils.isEmpty(pagesInfoMaps)) {
                // 筛选出包含当前选择的基础资料的元数据，返回给页面
                List<List<String>> resultList = new ArrayList<>();
                for (Map<String, String> pagesInfo : pagesInfoMaps) {
                    String cloudId = pagesInfo.get("cloudId");
                    String appId = pagesInfo.get("appId");
                    String appNumber = pagesInfo.get("appNumber");
                    String pageId = pagesInfo.get("pageId");
                    String pageNumber = pagesInfo.get("pageNumber");
                    MainEntityType mainEntityType;
                    // 根据页面标识获取页面对象
                    try {
                        // 存在不能正常加载的页面对象，加载失败时跳过该页面
                        mainEntityType = EntityMetadataCache
                                .getDataEntityType(pageNumber);
                    } catch (Exception e) {
                        // A page whose metadata fails to load is skipped without any tip or log.
                        continue;
                    }
                    // Extract style "2" adds every top-level multi-language text field to the
                    // results.
                    Boolean isMulProp = StringUtils.equalsIgnoreCase(extractstyle, "2") ? true : false;
                    if (mainEntityType != null) {
                        DataEntityPropertyCollection properties = mainEntityType
                                .getProperties();
                        // 递归获取元数据存在指定基础资料的所有字段
                        filterMetadata(properties,
                                (propertyArray, basedataName) -> {
                                    String propertyKey = propertyArray[0];
                                    // The lookup uses the top-level key, so for entry rows it
                                    // finds the entry field itself; the multi-language check
                                    // therefore only matches top-level fields.
                                    IDataEntityProperty prop = properties.get(propertyKey);

                                    // Because && binds tighter than ||, a row is added when the
                                    // field references the chosen base data, or when style "2" is
                                    // on and the field is multi-language text. In style "2"
                                    // baseDataNumber stays null, so only multi-language text
                                    // fields match.
                                    if ((baseDataNumber != null) &&
                                            Objects.equals(baseDataNumber, basedataName)
                                            ||
                                            (isMulProp && (prop instanceof MuliLangTextProp))
                                    ) {
                                        resultList.add(new ResultBuilder()
                                                .setParam(cloudId)
                                                .setParam(appId)
                                                .setParam(pageId)
                                                .setProperty(propertyArray[0], propertyArray[1],
                                                        propertyArray[2], propertyArray[3])
                                                .isCrossApp(appNumber, baseDataAppNumber)
                                                .build());
                                    }
                                });
                    }
                }
                // 填充到分录
                populateEntryEntity(resultList, fields, ENTRYENTITY_TAG);
            }
        }

        private List<Map<String, String>> getPagesInfoMaps(IDataModel dataModel,
                IFormView formView) {
            DynamicObject formnumber = (DynamicObject) dataModel.getValue(FORMNUMBER);
            String extractstyle = DynamicObjDataUtil.getDataModelStringData(dataModel, "extractstyle");
            // Only style "1" needs the chosen base data; without it a tip is shown and no pages
            // are returned.
            if (StringUtils.equalsIgnoreCase(extractstyle, "1")) {
                if (Objects.isNull(formnumber)) {
                    formView.showTipNotification(ResManager.loadKDString("请选择被单据引用的基础资料。",
                            "RelateCtlToolFormPlugin_3", "qmc-qcbd-formplugin", new Object[0]));
                    return Collections.emptyList();
                }
                // 被引用的基础资料
                this.baseDataNumber = formnumber.getString(CONSTANT_NUMBER);
                // The app of the chosen base data entity, compared with each page's app number.
                DynamicObject baseDataApp = formnumber.getDynamicObject("bizapp");
                // Left null when the base data has no app, which makes the cross-app flag "yes"
                // for every page that has an app number.
                this.baseDataAppNumber = baseDataApp == null ? null : baseDataApp.getString(CONSTANT_NUMBER);
            }
            MulBasedataDynamicObjectCollection mulbasedatcloud = (MulBasedataDynamicObjectCollection) dataModel.getValue(MULBASEDATCLOUD);
            List<Object> cloudIdList = new ArrayList<>();
            // 校验所属云是否已选
            if (CollectionUtils.isEmpty(mulbasedatcloud)) {
                formView.showTipNotification(ResManager.loadKDString("请选择所属云",
                        "RelateCtlToolFormPlugin_4", "qmc-qcbd-formplugin", new Object[0]));
                return Collections.emptyList();
            } else {
                for (DynamicObject dynamicObject : mulbasedatcloud) {
                    cloudIdList.add(dynamicObject.get(CONSTANT_FBASEDATAID_ID));
                }
            }
            // 所选应用
            MulBasedataDynamicObjectCollection mulbasedataapp = (MulBasedataDynamicObjectCollection) dataModel.getValue(MULBASEDATAAPP);
            List<Map<String, String>> pagesInfoList;
            // When apps are chosen, the query filters by the apps alone and the cloud ids are not
            // bound.
            if (CollectionUtils.isEmpty(mulbasedataapp)) {
                // 根据所选云获取对应页面
                pagesInfoList = getPagesInfo(cloudIdList.toArray());
            } else {
                List<Object> appIdList = new ArrayList<>();
                for (DynamicObject dynamicObject : mulbasedataapp) {
                    appIdList.add(dynamicObject.get(CONSTANT_FBASEDATAID_ID));
                }
                pagesInfoList = getPagesInfo(cloudIdList.toArray(), appIdList.toArray());
            }
            return pagesInfoList;
        }

        private List<Map<String, String>> getPagesInfo(Object[] cloudIdArray) {
            return getPagesInfo(cloudIdArray, null);
        }

        private List<Map<String, String>> getPagesInfo(Object[] cloudIdArray, Object[] appIdArray) {
            // Joins each page's metadata to its app and the app's cloud. The select order must
            // stay fixed because rows are read by column index 1 to 6. Results are sorted by cloud
            // number, then app number, then page number.
            StringBuilder sqlStr = new StringBuilder(
                    "select a.fdentityid pageId ,a.fid pageNumber, b.fid appId, b.fnumber appNumber, c.fid cloudId, c.fnumber cloudNumber from t_meta_mainentityinfo a ")
                    .append("inner join t_meta_bizapp b on a.fbizappid = b.fid ")
                    .append("inner join t_meta_bizcloud c on b.fbizcloudid = c.fid ")
                    .append("where ");
            List<Object> params = new ArrayList<>();
            // A non-empty app array wins; otherwise the chosen clouds filter the pages.
            if (appIdArray != null && appIdArray.length > 0) {
                sqlStr.append("b.fid in ");
                appendInPlaceholders(sqlStr, appIdArray, params);
            } else {
                sqlStr.append("c.fid in ");
                appendInPlaceholders(sqlStr, cloudIdArray, params);
            }
            sqlStr.append(" order by c.fnumber,b.fnumber,a.fid");
            // Runs on the "sys.meta" route with the ids bound as parameters; each row becomes a
            // map keyed by the names the caller reads.
            return DB.query(DBRoute.of("sys.meta"), sqlStr.toString(), params.toArray(), rs -> {
                List<Map<String, String>> list = new ArrayList<>(16);
                while (rs.next()) {
                    Map<String, String> map = new HashMap<>(8);
                    // 页面标识
                    map.put("pageId", rs.getString(1));
                    // 页面编码
                    map.put("pageNumber", rs.getString(2));
                    // 应用标识
                    map.put("appId", rs.getString(3));
                    // 应用编码
                    map.put("appNumber", rs.getString(4));
                    // 云标识
                    map.put("cloudId", rs.getString(5));
                    // 云编码
                    map.put("cloudNumber", rs.getString(6));
                    list.add(map);
                }
                return list;
            });
        }

        // 以参数占位符拼接 in 条件，标识按字符串绑定
        private void appendInPlaceholders(StringBuilder sqlStr, Object[] ids, List<Object> params) {
            // Writes one "?" per id and binds each id as a string. For example, ids {101, 102}
            // give "(?,?)" with params "101" and "102". An empty or null array gives "(?)" bound
            // to "", which keeps the SQL valid, and a null id is also bound as "".
            sqlStr.append('(');
            if (ids == null || ids.length == 0) {
                sqlStr.append('?');
                params.add("");
            } else {
                for (int i = 0; i < ids.length; i++) {
                    if (i > 0) {
                        sqlStr.append(',');
                    }
                    sqlStr.append('?');
                    params.add(ids[i] == null ? "" : String.valueOf(ids[i]));
                }
            }
            sqlStr.append(')');
        }

        /**
         * Maps the result entry key to its column keys, the same array populateEntryEntity is
         * given.
         */
        protected Map<String, String[]> getExportInfo() {
            Map<String, String[]> map = new HashMap<>(16);
            // 字段名称数组 ，直接与 单据体标识 对应
            map.put(ENTRYENTITY_TAG, fields);
            return map;
        }
    }

}
