/*
 * Builds KSQL script text that recreates selected business records, shows it in a code editor and
 * can download it as a .sql file; only tenants on a fixed list may use it. Every registered button
 * first passes the tenant check in beforeClick, and click then sends it to one of five actions.
 * Picking a scheme fills the entity field, and that change rebuilds the table dropdown and
 * database key. The form model is the shared state: scheme, entity, chosen ids, generation mode
 * and presets, all read by the generators. oneKeyGenerateSql uses entity metadata and the scheme's
 * selected fields to choose the columns for each table. It calls buildTableSql for each row, tags
 * each statement with an order number and then writes them out grouped, with headings.
 */
package kd.qmc.qcbd.formplugin;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ExceptionUtils;

/**
 * KSQL工具
 */
public class KsqlToolBillPlugin extends AbstractFormPlugin implements ClickListener {
    private static final String PARTITION = ",";
    private static final String ENTITYID = "entityid";
    private static final String QCBD_SELECTDATA = "qcbd_selectdata";
    private static final String FPKID = "fpkid";
    /**
     * Resource project key passed to every ResManager.loadKDString call in this class, so all
     * localized messages here resolve under the same project.
     */
    private static final String FORMPLUGIN = "qmc-qcbd-formplugin";
    /**
     * Template arguments are table, key column and owner value, and the value is quoted; for
     * example, formatting with "t_a_l", "fid" and "100" gives "select fpkid from t_a_l where fid =
     * '100'". It is used to find the fpkid rows of multi-language and multi-select tables that
     * belong to one owner row.
     */
    private static final String SELECTFPKID = "select fpkid from %s where %s = '%s'";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The keys registered here must match the cases in click; a button key left out never
        // reaches beforeClick or click.
        addClickListeners("lookbill", "translate", "selectdata", "oneksql", "ksql");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Runs before every registered button click; cancelling the event stops click from
        // running, so no generator or dialog can run on a tenant outside the list.
        if (!checkPassword()) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("当前环境无权限。", "KsqlToolBillPlugin_0", FORMPLUGIN, new Object[0]));
            evt.setCancel(true);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast holds because only the button keys above are registered for click events.
        Button source = (Button)evt.getSource();
        // Each case calls one action; the generators read everything they need from the form model
        // rather than from the event.
        switch (source.getKey()) {
            case "selectdata" :
                // 打开勾选界面
                openSelectData();
                break;
            case "oneksql" :
                // 一键生成
                oneKeyGenerateSql();
                break;
            case "ksql" :
                // 生成手工KSQL
                generateSql();
                break;
            case "lookbill" :
                // 查看单据
                openDetail();
                break;
            case "translate" :
                // 查看KSQL翻译工具
                openKsqlTransWindow();
                break;
            default :
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the selection form opened by openSelectData uses this action id; its returned id
        // string goes into dataid, which oneKeyGenerateSql and openDetail later split on commas. A
        // null return, when the dialog is closed without a choice, leaves the earlier dataid
        // unchanged.
        if (QCBD_SELECTDATA.equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                this.getModel().setValue("dataid", returnData);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        switch (propName) {
            // The two cases chain: takeEntry sets entryobjectid, which fires this handler again
            // and runs takeTable, so choosing a scheme also clears dataid and refills the table
            // list.
            case "ksqlschemeid" :
                // 获取导出方案的实体
                takeEntry();
                break;
            case "entryobjectid" :
                // 获取实体的表
                takeTable();
                break;
            default :
                break;
        }
    }

    /**
     * 检查当前租户是否允许使用本工具
     * @return true or false
     */
    private boolean checkPassword() {
        // Returns true only when the current tenant code equals one of the listed codes; the
        // comparison is StringUtils.equals, so a null tenant code matches none of them.
        return Stream.of("tenant_devscm_dev", "tenant_feature_sit_scm_dev", "tenant_feature_sit_scm_smoke",
            "tenant_feature_sit_scm_test", "tenant_patchscm_smoke", "patchscm", "baseline_a", "baseline_b",
            "baseline_c", "baseline_d", "baseline_smoke", "patchscmauto").anyMatch(tenantCode -> StringUtils
                .equals(RequestContext.get().getTenantCode(), tenantCode));
    }

    /**
     * 打开勾选数据界面
     */
    private void openSelectData() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(QCBD_SELECTDATA);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // When no entity is chosen, getEntityId has already shown a tip and returns an empty
        // string, so the dialog is not opened.
        String entityId = getEntityId();
        if (StringUtils.isEmpty(entityId)) {
            return;
        }
        // The selection form receives the entity number under the key "entityid".
        fsp.setCustomParam(ENTITYID, entityId);
        // The action id given here is the one closedCallBack checks before copying the result into
        // dataid.
        fsp.setCloseCallBack(new CloseCallBack(this, QCBD_SELECTDATA));
        getView().showForm(fsp);
    }

    /**
     * 获取实体ID
     */
    private String getEntityId() {
        // Returns the entity number, not its primary key; openSelectData and openDetail both use
        // it as a form id. The empty string returned on a missing entity tells callers to stop.
        DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue("entryobjectid");
        if (dynamicObject == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择实体对象。", "KsqlToolBillPlugin_1", FORMPLUGIN, new Object[0]));
            return "";
        }
        return dynamicObject.getString("number");
    }

    /**
     * 根据KSQL方案取主实体对象
     */
    private void takeEntry() {
        // 获取主实体对象
        DynamicObject scheme = (DynamicObject)this.getModel().getValue("ksqlschemeid");
        // Clearing the scheme also clears the entity; that fires takeTable, which clears dataid
        // and returns at once because no entity is set.
        if (ObjectUtils.isEmpty(scheme)) {
            // 未选择方案将导出对象清空
            this.getModel().setValue("entryobjectid", null);
            return;
        }
        if (ObjectUtils.isEmpty(scheme.get("entryobject"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请检查导出方案是否正确。",
                "KsqlToolBillPlugin_11", FORMPLUGIN, new Object[0]));
            return;
        }
        // Copies the scheme's entity into entryobjectid, which fires propertyChanged again and
        // runs takeTable.
        this.getModel().setValue("entryobjectid", scheme.get("entryobject"));
    }

    /**
     * 将实体中的表添加后下拉框中
     */
    private void takeTable() {
        // Any change of entity clears the ids picked for the earlier entity, even when the new
        // entity is empty.
        this.getModel().setValue("dataid", null);
        DynamicObject entryObjectId = (DynamicObject)this.getModel().getValue("entryobjectid");
        if (ObjectUtils.isEmpty(entryObjectId)) {
            return;
        }
        String entityKey = entryObjectId.getString("number");
        // getAllEntities returns the main entity and its entries, each keyed by its key in the
        // metadata and each carrying its own table alias.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityKey);
        String dbRouteKey = mainEntityType.getDBRouteKey();
        Map<String, EntityType> mapEntrys = mainEntityType.getAllEntities();
        List<ComboItem> comboItems = new ArrayList<>(16);
        // 存放多语言表
        HashSet<String> mlSets = new HashSet<>();
        // 存放拆分表
        HashSet<String> splitSets = new HashSet<>();
        // 存放多选基础资料表
        HashSet<String> baseSets = new HashSet<>();
        // 遍历实体的所有字段，获取表名、多选基础资料表名、多语言表名、拆分表名
        for (Map.Entry<String, EntityType> entrys : mapEntrys.entrySet()) {
            String entry = entrys.getKey();
            EntityType entityType = entrys.getValue();
            String alias = entityType.getAlias();
            // The item and its caption are built before the alias check, but an entity with a null
            // or empty alias is skipped and adds nothing.
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(alias));
            if (alias == null || alias.isEmpty()) {
                continue;
            }
            // 末尾为_lk的表不加入下拉框
            if (!"_lk".equals(alias.substring(alias.length() - 3))) {
                comboItem.setValue(alias);
                comboItems.add(comboItem);
            }
            DataEntityPropertyCollection properties = entityType.getProperties();
            // Derives three extra kinds of table name: a multi-language table as alias plus "_l",
            // a split table as alias plus "_" plus the table group (for example t_x with group 1
            // gives t_x_1), and a multi-select basedata table named by the property's own alias.
            for (IDataEntityProperty prop : properties) {
                if (prop instanceof MuliLangTextProp) {
                    mlSets.add(alias + "_l");
                }
                if (!StringUtils.isEmpty(prop.getTableGroup())) {
                    splitSets.add(alias + "_" + prop.getTableGroup());
                }
                if (prop instanceof MulBasedataProp) {
                    baseSets.add(prop.getAlias());
                }
            }
        }
        // The sets remove duplicates; these items follow the entity tables in HashSet iteration
        // order, so they are not sorted.
        for (String mlSet : mlSets) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(mlSet));
            comboItem.setValue(mlSet);
            comboItems.add(comboItem);
        }
        for (String splitSet : splitSets) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(splitSet));
            comboItem.setValue(splitSet);
            comboItems.add(comboItem);
        }
        for (String baseSet : baseSets) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(baseSet));
            comboItem.setValue(baseSet);
            comboItems.add(comboItem);
        }
        ComboEdit comboEdit = this.getControl("tablename");
        comboEdit.setComboItems(comboItems);
        // The database field takes the main entity's route key; entry tables are still queried
        // below with their own route keys.
        this.getModel().setValue("database", dbRouteKey);
    }

    /**
     * 一键生成KSQL
     */
    private void oneKeyGenerateSql() {
        // Checks run in order: scheme chosen, scheme has an entity, entity field set; the dataid
        // check comes only after the metadata pass.
        DynamicObject scheme = (DynamicObject)this.getModel().getValue("ksqlschemeid");
        if (scheme == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择方案。", "KsqlToolBillPlugin_2", FORMPLUGIN, new Object[0]));
            return;
        }
        if (ObjectUtils.isEmpty(scheme.get("entryobject"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请检查导出方案是否正确。",
                "KsqlToolBillPlugin_11", FORMPLUGIN, new Object[0]));
            return;
        }
        DynamicObject entityDyn = (DynamicObject)this.getModel().getValue("entryobjectid");
        if (entityDyn == null) {
            return;
        }
        String entityKey = entityDyn.getString("number");
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityKey);
        Map<String, EntityType> mapEntrys = mainEntityType.getAllEntities();
        // 获取拆分表与字段关系集合
        ArrayList<String> splitTables = new ArrayList<>();
        // 获取表与字段关系集合
        HashMap<String, String> targetTableFiled = new HashMap<>();
        // Each scheme row gives an entity key ("identification"), a property name ("srcfieldtag")
        // and a "select" flag; only flagged rows add columns.
        DynamicObjectCollection entryEntitys = scheme.getDynamicObjectCollection("entryentity");
        // First pass: for each entity it gathers the selected columns of that entity's own table
        // into targetTableFiled, keyed by table alias with the list's toString as value, for
        // example "[fid, fnumber]"; columns of split tables are only noted in splitTables here.
        for (Map.Entry<String, EntityType> entrys : mapEntrys.entrySet()) {
            String entry = entrys.getKey();
            // keyAdded makes the linking key column go in at most once per entity, however many of
            // its fields are selected.
            int keyAdded = 0;
            // One list serves all scheme rows of this entity, so each matching row adds to it and
            // the map entry is overwritten with the longer list.
            ArrayList<String> desFields = new ArrayList<>();
            for (DynamicObject entryentity : entryEntitys) {
                if (entryentity.getBoolean("select")) {
                    EntityType entityType = entrys.getValue();
                    DataEntityPropertyCollection properties = entityType.getProperties();
                    if (StringUtils.equals(entry, entryentity.get("identification").toString())) {
                        // 判断表明是否存在于map内，不存在按场景处理清空desFields，防止重复的字段
                        if (!targetTableFiled.containsKey(entityType.getAlias())) {
                            desFields.clear();
                        }
                        // 匹配属性
                        for (IDataEntityProperty prop : properties) {
                            if (StringUtils.equals(prop.getName(), entryentity.getString("srcfieldtag"))) {
                                if (StringUtils.isEmpty(prop.getTableGroup())) {
                                    // For a property of an entry (its entity has a parent), the
                                    // column named after the parent entity's primary key is added
                                    // first so the row can be linked back. A multi-language field
                                    // counts only when isGL is true, and multi-select basedata is
                                    // left out because it lives in its own table.
                                    if (!ObjectUtils.isEmpty(prop.getParent().getParent()) && keyAdded == 0
                                        && !(prop instanceof MulBasedataProp)) {
                                        // 按正常处理主实体主键
                                        if (prop instanceof MuliLangTextProp) {
                                            if (((MuliLangTextProp)prop).isGL()) {
                                                desFields.add(prop.getParent().getParent().getPrimaryKey().getAlias());
                                                keyAdded = 1;
                                            }
                                        } else {
                                            desFields.add(prop.getParent().getParent().getPrimaryKey().getAlias());
                                            keyAdded = 1;
                                        }
                                    }
                                    // 处理多选基础资料，语言字段
                                    if (!(prop instanceof MulBasedataProp)) {
                                        if (prop instanceof MuliLangTextProp) {
                                            if (((MuliLangTextProp)prop).isGL()) {
                                                desFields.add(prop.getAlias());
                                            }
                                        } else {
                                            desFields.add(prop.getAlias());
                                        }
                                    }
                                } else {
                                    // 跳过多选基础资料
                                    if (!splitTables
                                        .contains(entityType.getAlias() + "_" + prop.getTableGroup())
                                        && !(prop instanceof MulBasedataProp)) {
                                        splitTables.add(entityType.getAlias() + "_" + prop.getTableGroup());
                                    }
                                }
                            }
                        }
                        // Stored as the list's toString, for example "[fentryid, fid, fqty]";
                        // buildTableSql strips the brackets and spaces again.
                        if (!desFields.isEmpty()) {
                            targetTableFiled.put(entityType.getAlias(), desFields.toString());
                        }
                    }
                }
            }
        }
        // 拆分表的字段处理
        for (String splitTable : splitTables) {
            int firstField = 1;
            ArrayList<String> desFields = new ArrayList<>();
            for (Map.Entry<String, EntityType> entrys : mapEntrys.entrySet()) {
                EntityType entityType = entrys.getValue();
                DataEntityPropertyCollection properties = entityType.getProperties();
                for (DynamicObject entryentity : entryEntitys) {
                    if (entryentity.getBoolean("select")) {
                        for (IDataEntityProperty prop : properties) {
                            if (!StringUtils.isEmpty(prop.getTableGroup()) && StringUtils.equals(splitTable,
                                entityType.getAlias() + "_" + prop.getTableGroup()) && StringUtils
                                    .equals(entryentity.getString("srcfieldtag"), prop.getName())) {
                                if (firstField == 1) {
                                    // 增加主实体主键
                                    desFields.add(prop.getParent().getPrimaryKey().getAlias());
                                    if (prop.getParent().getParent() != null) {
                                        desFields.add(prop.getParent().getParent().getPrimaryKey().getAlias());
                                    }
                                    firstField = 0;
                                }
                                desFields.add(prop.getAlias());
                                targetTableFiled.put(splitTable, desFields.toString());
                            }
                        }
                    }
                }
            }
        }
        // 找到勾选数据的字符串形式
        String dataid = (String)this.getModel().getValue("dataid");
        if (StringUtils.isEmpty(dataid)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择数据。", "KsqlToolBillPlugin_3", FORMPLUGIN, new Object[0]));
            return;
        }
        // 手动输入多个ID的数组
        String[] ids = dataid.split("[,]");
        StringBuilder result = new StringBuilder();
        // 获取添加描述
        String annotation = scheme.get("annotation").toString();
        result.append("-- Begin");
        if (!annotation.isEmpty()) {
            result.append(annotation);
        }
        result.append("\n");
        // Generation type "B" makes buildTableSql emit IF NOT EXISTS inserts and gives the main
        // table order number 7 instead of 1; any other value produces DELETE then INSERT.
        String criterion = this.getModel().getDataEntity().getString("generationtype");
        // 存放sql语句，以及执行的顺序
        HashMap<String, ArrayList<Object>> sort = new HashMap<>();
        // 查询表内数据；
        for (Map.Entry<String, EntityType> entrys : mapEntrys.entrySet()) {
            EntityType entityType = entrys.getValue();
            DynamicProperty id = entityType.getProperty("id");
            String tableName = entityType.getAlias();
            String dbRouteKey = entityType.getDBRouteKey();
            if (tableName == null) {
                continue;
            }
            // Besides the column types, getDataType adds the "_l" and multi-select tables to
            // targetTableFiled, so it must run before the containsKey checks below.
            HashMap<String, String> fields = getDataType(entityType, id, targetTableFiled);
            // 【表名：【主键字段，字段集合】，【表名：【主键字段，字段集合】
            // 判断是否存在此表，存在调用buildTableSql，获取sql语句
            if (targetTableFiled.containsKey(tableName)) {
                for (int i = 0; i < ids.length; i++) {
                    // 根据一对多的MainEntityType对象的父层实体查找是否有子层,与此子层的表建立关系
                    SqlBuilder sqlSelectId = new SqlBuilder();
                    // An entry entity's rows are not found by the bill id itself, so its own
                    // primary keys are selected first: for a direct entry, those whose parent-key
                    // column equals the id (order number 2).
                    IDataEntityType parent = entityType.getParent();
                    if (!ObjectUtils.isEmpty(parent)) {
                        int grade;
                        // 查询子层数据，存在多个直接循环sql
                        if (ObjectUtils.isEmpty(parent.getParent())) {
                            sqlSelectId.append(String.format("select %s from %s",
                                entityType.getPrimaryKey().getAlias(), entityType.getAlias()));
                            sqlSelectId.append(
                                String.format("where %s = '%s'", parent.getPrimaryKey().getAlias(), ids[i]));
                            grade = 2;
                        } else {
                            // For a sub-entry the keys come through a nested select over the
                            // parent entry's rows whose grandparent key equals the id (order
                            // number 3).
                            sqlSelectId.append(String.format("select %s from %s where %s in",
                                entityType.getPrimaryKey().getAlias(), entityType.getAlias(),
                                parent.getPrimaryKey().getAlias()));
                            sqlSelectId.append(String.format("(select %s from %s where %s = '%s')",
                                parent.getPrimaryKey().getAlias(), parent.getAlias(),
                                parent.getParent().getPrimaryKey().getAlias(), ids[i]));
                            grade = 3;
                        }
                        DataSet idSets = selectResult(dbRouteKey, sqlSelectId);
                        for (Row idRow : idSets) {
                            // Row.toString wraps the value in one character at each end, and the
                            // substring removes them, so "[1001]" becomes "1001"; the same pattern
                            // is used for every Row in this class.
                            String data = buildTableSql(targetTableFiled, id.getAlias(), tableName,
                                idRow.toString().substring(1, idRow.toString().length() - 1), dbRouteKey, fields,
                                ids[i]);
                            ArrayList<Object> typeAndName = new ArrayList<>();
                            typeAndName.add(grade);
                            typeAndName.add(tableName);
                            sort.put(data, typeAndName);
                            // 判断拆分表
                            for (String splitTable : splitTables) {
                                if (StringUtils.equals(tableName,
                                    splitTable.substring(0, splitTable.length() - 2))) {
                                    data = buildTableSql(targetTableFiled, id.getAlias(), splitTable,
                                        idRow.toString().substring(1, idRow.toString().length() - 1), dbRouteKey, fields,
                                        ids[i]);
                                    typeAndName = new ArrayList<>();
                                    typeAndName.add(5);
                                    typeAndName.add(splitTable);
                                    sort.put(data, typeAndName);
                                }
                            }
                            // 判断多语言表
                            if (targetTableFiled.containsKey(tableName + "_l")) {
                                SqlBuilder fpkid = new SqlBuilder();
                                fpkid.append(String.format(SELECTFPKID, tableName + "_l", id.getAlias(), idRow
                                    .toString().substring(1, idRow.toString().length() - 1)));
                                DataSet fpkidSets = selectResult(dbRouteKey, fpkid);
                                for (Row fpkidRow : fpkidSets) {
                                    data = buildTableSql(targetTableFiled, FPKID, tableName + "_l",
                                        fpkidRow.toString().substring(1, fpkidRow.toString().length() - 1), dbRouteKey,
                                        fields, ids[i]);
                                    typeAndName = new ArrayList<>();
                                    typeAndName.add(4);
                                    typeAndName.add(tableName + "_l");
                                    sort.put(data, typeAndName);
                                }
                                fpkidSets.close();
                            }

                        }
                        idSets.close();
                    } else {
                        // For the main entity the typed id is the key value itself, so no lookup
                        // query is needed.
                        String data = buildTableSql(targetTableFiled, id.getAlias(), tableName, ids[i], dbRouteKey,
                            fields, ids[i]);
                        ArrayList<Object> typeAndName = new ArrayList<>();
                        if ("B".equals(criterion)) {
                            typeAndName.add(7);
                        } else {
                            typeAndName.add(1);
                        }
                        typeAndName.add(tableName);
                        sort.put(data, typeAndName);
                        // 判断拆分表
                        for (String splitTable : splitTables) {
                            if (StringUtils.equals(tableName, splitTable.substring(0, splitTable.length() - 2))) {
                                data = buildTableSql(targetTableFiled, id.getAlias(), splitTable, ids[i], dbRouteKey,
                                    fields, ids[i]);
                                typeAndName = new ArrayList<>();
                                typeAndName.add(5);
                                typeAndName.add(splitTable);
                                sort.put(data, typeAndName);
                            }
                        }
                        // 判断多语言表
                        if (targetTableFiled.containsKey(tableName + "_l")) {
                            SqlBuilder fpkid = new SqlBuilder();
                            fpkid.append(String.format(SELECTFPKID, tableName + "_l", id.getAlias(), ids[i]));
                            DataSet fpkidSets = selectResult(dbRouteKey, fpkid);
                            for (Row fpkidRow : fpkidSets) {
                                data = buildTableSql(targetTableFiled, FPKID, tableName + "_l",
                                    fpkidRow.toString().substring(1, fpkidRow.toString().length() - 1), dbRouteKey,
                                    fields, ids[i]);
                                typeAndName = new ArrayList<>();
                                typeAndName.add(4);
                                typeAndName.add(tableName + "_l");
                                sort.put(data, typeAndName);
                            }
                            fpkidSets.close();
                        }
                    }
                }

            }
        }
        // 判断多选基础资料
        for (Map.Entry<String, EntityType> entrys : mapEntrys.entrySet()) {
            EntityType entityType = entrys.getValue();
            DataEntityPropertyCollection properties = entityType.getProperties();
            for (int i = 0; i < ids.length; i++) {
                for (IDataEntityProperty prop : properties) {
                    if (prop instanceof MulBasedataProp) {
                        // A new empty type map is passed, so buildTableSql formats every column of
                        // these tables through its numeric branch.
                        HashMap<String, String> fields = new HashMap<>();
                        String alias = prop.getParent().getPrimaryKey().getAlias();
                        // 根据一对多的MainEntityType对象的父层实体查找是否有子层,与此子层的表建立关系
                        // 查询子层数据，存在多个直接循环sql
                        SqlBuilder sqlSelectId = new SqlBuilder();
                        IDataEntityType parent = entityType.getParent();
                        // The owner rows are found as in the first pass: entry keys by the id, and
                        // sub-entry keys through the parent entry.
                        if (!ObjectUtils.isEmpty(parent)) {
                            if (ObjectUtils.isEmpty(parent.getParent())) {
                                sqlSelectId.append(String.format("select %s from %s",
                                    entityType.getPrimaryKey().getAlias(), entityType.getAlias()));
                                sqlSelectId.append(
                                    String.format("where %s = '%s'", parent.getPrimaryKey().getAlias(), ids[i]));
                            } else {
                                sqlSelectId.append(String.format("select %s from %s where %s in",
                                    entityType.getPrimaryKey().getAlias(), entityType.getAlias(),
                                    parent.getPrimaryKey().getAlias()));
                                sqlSelectId.append(String.format("(select %s from %s where fid = '%s')",
                                    parent.getPrimaryKey().getAlias(), parent.getAlias(), ids[i]));
                            }

                            DataSet idSets = selectResult(entityType.getDBRouteKey(), sqlSelectId);
                            for (Row idRow : idSets) {
                                SqlBuilder fpkid = new SqlBuilder();
                                fpkid.append(
                                    String.format(SELECTFPKID, prop.getAlias(), alias,
                                        idRow.toString().substring(1, idRow.toString().length() - 1)));
                                DataSet fpkidSets = selectResult(entityType.getDBRouteKey(), fpkid);
                                for (Row fpkidRow : fpkidSets) {
                                    String str = fpkidRow.toString();
                                    String data = buildTableSql(targetTableFiled, FPKID, prop.getAlias(),
                                        str.substring(1, str.length() - 1), entityType.getDBRouteKey(), fields, ids[i]);
                                    if (!data.isEmpty()) {
                                        ArrayList<Object> typeAndName = new ArrayList<>();
                                        typeAndName.add(6);
                                        typeAndName.add(prop.getAlias());
                                        sort.put(data, typeAndName);
                                    }
                                }
                                fpkidSets.close();
                            }
                            idSets.close();
                        } else {
                            SqlBuilder fpkid = new SqlBuilder();
                            fpkid.append(String.format(SELECTFPKID, prop.getAlias(), alias, ids[i]));
                            // try-with-resources closes this DataSet; the other branches close
                            // theirs by hand after the loop.
                            try (DataSet fpkidSets = selectResult(entityType.getDBRouteKey(), fpkid)) {
                                for (Row fpkidRow : fpkidSets) {
                                    String str = fpkidRow.toString();
                                    String data = buildTableSql(targetTableFiled, FPKID, prop.getAlias(),
                                        str.substring(1, str.length() - 1), entityType.getDBRouteKey(), fields, ids[i]);
                                    if (!data.isEmpty()) {
                                        ArrayList<Object> typeAndName = new ArrayList<>();
                                        typeAndName.add(6);
                                        typeAndName.add(prop.getAlias());
                                        sort.put(data, typeAndName);
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }
        // Output phase: tableNames gathers every table name in sort in HashMap iteration order.
        // For each order number from count to count+5 the tables are walked from last to first and
        // the matching statements are appended. The default mode covers 1 to 6; mode B covers 2 to
        // 7, so the main table comes last there.
        ArrayList<String> tableNames = new ArrayList<>();
        int count = 1;
        if ("B".equals(criterion)) {
            count = 2;
        }
        for (int i = count; i <= count + 5; i++) {
            // 首先获取此批数据中所存在的表
            for (Map.Entry<String, ArrayList<Object>> entrys : sort.entrySet()) {
                ArrayList<Object> val = entrys.getValue();
                String tableName = val.get(1).toString();
                if (!tableNames.contains(tableName)) {
                    tableNames.add(val.get(1).toString());
                }
            }
            // 表按顺序排列，从后开始取出
            for (int j = tableNames.size() - 1; j >= 0; j--) {
                // enter marks that the current table already has output in this pass, so only its
                // first statement gets a heading and one blank line closes the group.
                int enter = 0;
                for (Map.Entry<String, ArrayList<Object>> entry : sort.entrySet()) {
                    String data = entry.getKey();
                    ArrayList<Object> val = entry.getValue();
                    // val.get(0) is a boxed Integer, and equals(i) boxes i, so this compares
                    // numbers and not references.
                    if (val.get(0).equals(i) && val.get(1).equals(tableNames.get(j))) {
                        // Looks for the entity behind the table to write a heading comment. For an
                        // entity with a parent the heading is the parent display names joined with
                        // "_", followed by the entity's own name.
                        for (Map.Entry<String, EntityType> entrys : mapEntrys.entrySet()) {
                            EntityType entityType = entrys.getValue();
                            String alias = entityType.getAlias();
                            if (alias == null) {
                                continue;
                            }
                            String tableName = val.get(1).toString();
                            ArrayList<String> annoTable = new ArrayList<>();
                            StringBuilder sb = new StringBuilder();
                            if (!ObjectUtils.isEmpty(entityType.getParent())) {
                                if (!ObjectUtils.isEmpty(entityType.getParent().getParent())) {
                                    annoTable.add(entityType.getParent().getParent().getDisplayName().getLocaleValue());
                                }
                                annoTable.add(entityType.getParent().getDisplayName().getLocaleValue());
                            }
                            if (!annoTable.isEmpty()) {
                                // The loop stops before the last name, so an entry under the main
                                // entity adds nothing, while a sub-entry adds only the main
                                // entity's name followed by "_".
                                for (int k = 0; k < annoTable.size() - 1; k++) {
                                    sb.append(annoTable.get(k));
                                    sb.append("_");
                                }
                            }
                            if (enter == 0) {
                                if (alias.equals(tableName)) {
                                    result.append("-- ");
                                    if (!annoTable.isEmpty()) {
                                        result.append(sb.toString());
                                    }
                                    result.append(entityType.getDisplayName().getLocaleValue());
                                    result.append("\n");
                                } else if (i == 4 && alias.equals(tableName.substring(0, tableName.length() - 2))) {
                                    result.append("-- ");
                                    if (!annoTable.isEmpty()) {
                                        result.append(sb.toString());
                                    }
                                    result.append(String.format(
                                        ResManager.loadKDString("%s_多语言表", "KsqlToolBillPlugin_15", FORMPLUGIN,
                                            new Object[0]),
                                        entityType.getDisplayName().getLocaleValue()));
                                    result.append("\n");
                                } else if (i == 5 && alias.equals(tableName.substring(0, tableName.length() - 2))) {
                                    result.append("-- ");
                                    if (!annoTable.isEmpty()) {
                                        result.append(sb);
                                    }
                                    result.append(String.format(
                                        ResManager.loadKDString("%s_拆分表", "KsqlToolBillPlugin_14", FORMPLUGIN,
                                            new Object[0]),
                                        entityType.getDisplayName().getLocaleValue()));
                                    result.append("\n");
                                } else if (i == 6) {
                                    DataEntityPropertyCollection properties = entityType.getProperties();
                                    for (IDataEntityProperty prop : properties) {
                                        if (prop instanceof MulBasedataProp && prop.getAlias().equals(tableName)) {
                                            result.append("-- ");
                                            result.append(prop.getDisplayName().toString());
                                            result.append("_");
                                            result.append(ResManager.loadKDString("多选基础资料表",
                                                "KsqlToolBillPlugin_13", FORMPLUGIN, new Object[0]));
                                            result.append("\n");
                                        }
                                    }
                                }
                            }
                        }
                        // The statement follows any heading, and enter then stops later statements
                        // of the same table and order number from getting another heading.
                        result.append(data);
                        enter = 1;
                    }
                }
                if (enter == 1) {
                    result.append("\n");
                }
            }

        }
        result.append("-- End");
        CodeEdit codeSqlShow = (CodeEdit)this.getView().getControl("ksqltext");
        // 将科学计数法表示的0替换为0
        String sql = result.toString();
        // The replacement covers the whole script text, including the main table, entry and
        // language statements.
        sql = sql.replace("0E-10", "0");
        codeSqlShow.setText(sql);

        // Acts only when the download checkbox is set; the text is shown in the editor either way.
        downloadFile(sql);
    }

    /**
     * 获得真实语句
     * 
     * @param dbRouteKey 数据库路由
     * @param sqlSelectId sql语句
     * @return 真实结果
     */
    private DataSet selectResult(String dbRouteKey, SqlBuilder sqlSelectId) {
        // The class name is passed as the query's algo key; the caller owns the returned DataSet
        // and must close it.
        return DB.queryDataSet(this.getClass().getName(), new DBRoute(dbRouteKey), sqlSelectId);
    }

    /**
     * 手工生成KSQL
     */
    private void generateSql() {
        // 判断选择的实体和字段是否符合逻辑
        if (this.getModel().getValue("entryobjectid") == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择主实体对象。", "KsqlToolBillPlugin_4", FORMPLUGIN, new Object[0]));
            return;
        }
        if (ObjectUtils.isEmpty(this.getModel().getValue("tablename"))) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请选择表名。", "KsqlToolBillPlugin_5", FORMPLUGIN, new Object[0]));
            return;
        }
        if (ObjectUtils.isEmpty(this.getModel().getValue("manualfield"))) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请输入所需字段。", "KsqlToolBillPlugin_6", FORMPLUGIN, new Object[0]));
            return;
        }
        if (ObjectUtils.isEmpty(this.getModel().getValue("condition"))) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请输入条件。", "KsqlToolBillPlugin_7", FORMPLUGIN, new Object[0]));
            return;
        }
        // 存储选中实体的表
        String tableName = this.getModel().getValue("tablename").toString();
        // 将获取字段的字符串转为数组
        String fields = this.getModel().getValue("manualfield").toString();
        // The typed list is split on commas without trimming; each part is used as written in its
        // own select, and in lowercase for the type lookup.
        String[] splitField = fields.split(",");
        // result为存储最终显示的结果
        StringBuilder result = new StringBuilder();
        // When a description is given it becomes a "-- " comment line at the top of the script.
        String fileDescribe = (String)this.getModel().getValue("filedescribe");
        if (!fileDescribe.isEmpty()) {
            result.append("-- ");
            result.append(fileDescribe);
            result.append("\n");
        }
        DynamicObject entryObjectId = (DynamicObject)this.getModel().getValue("entryobjectid");
        String entityKey = entryObjectId.getString("number");
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityKey);
        Map<String, EntityType> mapEntrys = mainEntityType.getAllEntities();
        // 获取表的字段类型集合
        HashMap<String, String> fieldTypes = new HashMap<>();
        // fid becomes the key column of the chosen table and is used both to find the key's
        // position among the fields and in each DELETE.
        String fid = "";
        // 匹配结尾表名
        for (Map.Entry<String, EntityType> entrys : mapEntrys.entrySet()) {
            EntityType entityType = entrys.getValue();
            if (StringUtils.equals(this.getModel().getValue("tablename").toString(), entityType.getAlias())) {
                fid = entityType.getPrimaryKey().getAlias();
            }

            // A table matches an entity when it equals the alias or, with its last two characters
            // removed, equals the alias, for example t_x_l or t_x_1 gives t_x. Later matches
            // overwrite earlier ones, so the last matching entity decides fid and the type map.
            if (StringUtils.equals(entityType.getAlias(), tableName) || StringUtils
                .equals(entityType.getAlias(), tableName.substring(0, tableName.length() - 2))) {
                fid = entityType.getPrimaryKey().getAlias();
                DynamicProperty id = entityType.getProperty("id");
                // A throwaway map is passed, so the extra tables that getDataType records are not
                // kept here.
                fieldTypes = getDataType(entityType, id, new HashMap<>());
            }
        }
        // When no entity table matched, the chosen table is taken to be a multi-select table if
        // the entity has such a property, and its key column is fpkid.
        if ("".equals(fid)) {
            for (Map.Entry<String, EntityType> entrys : mapEntrys.entrySet()) {
                EntityType entityType = entrys.getValue();
                DataEntityPropertyCollection properties = entityType.getProperties();
                for (IDataEntityProperty prop : properties) {
                    if (prop instanceof MulBasedataProp) {
                        fid = FPKID;
                    }
                }
            }
        }
        // 结果条数
        int count = 0;
        int idFieldIndex = -1;
        HashMap<Integer, ArrayList<String>> countDataMap = new HashMap<>();
        for (int i = 0; i < splitField.length; i++) {
            SqlBuilder sqlStr = new SqlBuilder();
            if (StringUtils.equals(splitField[i].toUpperCase(), fid.toUpperCase())) {
                // 记录主键id字段的下角标
                idFieldIndex = i;
            }
            sqlStr.append(String.format("select %s", splitField[i]));
            sqlStr.append(String.format("from %s", tableName));
            sqlStr.append(String.format("where %s", this.getModel().getValue("condition")));
            // The ORDER BY clause is added only when the orderby field is not an empty string.
            if (!"".equals(this.getModel().getValue("orderby"))) {
                sqlStr.append(String.format("order by %s", this.getModel().getValue("orderby")));
            }
            // 存放同一个id下的所有数据
            ArrayList<String> resultData = new ArrayList<>();
            try (DataSet rows = selectResult(mainEntityType.getDBRouteKey(), sqlStr)) {
                for (Row row : rows) {
                    resultData.add(row.toString().substring(1, row.toString().length() - 1));
                }
            } catch (Exception e) {
                this.getView().showTipNotification(ResManager.loadKDString("请规范输入查询语句的各项内容。",
                    "KsqlToolBillPlugin_8", FORMPLUGIN, new Object[0]));
                return;
            }
            count = resultData.size();
            countDataMap.put(i, resultData);
        }
        // The key field must be among the typed fields, compared without regard to case, because
        // each DELETE takes its value from that column.
        if (idFieldIndex == -1) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请在字段中添加主键id。", "KsqlToolBillPlugin_9", FORMPLUGIN, new Object[0]));
            return;
        }

        // Each row gives a DELETE by key and an INSERT using the typed field list as written; the
        // key value is written without quotes.
        for (int j = 0; j < count; j++) {
            result.append("DELETE FROM");
            result.append(String.format(" %s WHERE", tableName));
            result.append(String.format(" %s = ", fid));
            result.append(String.format("%s", countDataMap.get(idFieldIndex).get(j)));
            result.append(";\n");
            result.append("INSERT INTO ");
            result.append(tableName);
            result.append(" (");
            result.append(fields);
            result.append(") ");
            result.append("VALUES ");
            result.append("(");
            for (Map.Entry<Integer, ArrayList<String>> entrys : countDataMap.entrySet()) {
                int fieldIndex = entrys.getKey();
                ArrayList<String> resultDatas = entrys.getValue();
                // Types are looked up by lowercase field name, and a field with no known type is
                // written unquoted as returned.
                if (fieldTypes.containsKey(splitField[fieldIndex].toLowerCase())) {

                    switch (fieldTypes.get(splitField[fieldIndex].toLowerCase())) {
                        // String, Boolean and multi-language values are quoted; empty or "null"
                        // values become a quoted single space.
                        case "String" :
                            // 字符串和多语言使用''
                        case "Boolean" :
                        case "ILocaleString" :
                            if (StringUtils.equals(resultDatas.get(j), "")
                                || (StringUtils.equals(resultDatas.get(j), "null"))) {
                                result.append("' ',");
                            } else {
                                result.append("'");
                                result.append(resultDatas.get(j));
                                result.append("',");
                            }
                            break;
                        // Dates: all spaces are removed and the first 18 characters kept (10 for
                        // yyyy-MM-dd and 8 for HH:mm:ss), then spaces are put back before the
                        // eleventh character inside a {ts'...'} literal; empty or "null" gives
                        // NULL.
                        case "defDate" :
                        case "Date" :
                            if ("null".equals(resultDatas.get(j)) || resultDatas.get(j).isEmpty()) {
                                result.append("NULL");
                                result.append(",");
                            } else {

                                result.append("{ts'");
                                // 去掉空格后截取到秒，并在日期与时间之间补空格
                                String substring = resultDatas.get(j).replace(" ", "").substring(0, 18);
                                char[] chars = substring.toCharArray();
                                for (int k = 0; k < chars.length; k++) {
                                    if (k == 10) {
                                        result.append("  ");
                                    }
                                    result.append(chars[k]);
                                }
                                result.append("'},");
                            }
                            break;
                        default :
                            result.append(resultDatas.get(j));
                            result.append(",");
                            break;
                    }

                } else {
                    result.append(resultDatas.get(j));
                    result.append(",");
                }

            }
            // Removes the comma after the last value before closing the VALUES list.
            result.deleteCharAt(result.length() - 1);
            result.append(");\n");
        }

        CodeEdit codeSqlShow = (CodeEdit)this.getView().getControl("ksqltext");
        String sql = result.toString();
        sql = sql.replace("0E-10", "0");
        codeSqlShow.setText(sql);
        downloadFile(sql);
    }

    /**
     * 获取表的字段类型
     *
     * @param entityType 表
     * @param id 主键
     * @param targetTableFiled ksql字段
     * @return 获得字段类型集合
     */
    private HashMap<String, String> getDataType(EntityType entityType, DynamicProperty id,
        HashMap<String, String> targetTableFiled) {
        // The list starts with the three fixed columns of a language table: fpkid, the entity key
        // and flocaleid. It grows only when multi-language properties are found, and that growth
        // is what later records the "_l" table.
        ArrayList<String> multiLanguageField = new ArrayList<>();
        multiLanguageField.add(FPKID);
        multiLanguageField.add(id.getAlias());
        multiLanguageField.add("flocaleid");
        HashMap<String, String> fields = new HashMap<>();
        ArrayList<String> baseDatas = new ArrayList<>();
        // fpkid and flocaleid are typed String so buildTableSql quotes their values.
        fields.put(FPKID, "String");
        fields.put("flocaleid", "String");
        DataEntityPropertyCollection properties = entityType.getProperties();
        for (IDataEntityProperty prop : properties) {
            // For an entry property, the parent key column is typed String only when its Java type
            // is String; numeric keys stay untyped and go through the numeric branch.
            if (!ObjectUtils.isEmpty(prop.getParent().getParent())) {
                ISimpleProperty primaryKey = prop.getParent().getParent().getPrimaryKey();
                Class<?> type = primaryKey.getPropertyType();
                if (type.equals(String.class)) {
                    fields.put(primaryKey.getAlias(), "String");
                }
            }
            Class<?> propertyType = prop.getPropertyType();
            // A property with no Java type or an empty alias gets no type, though a multi-language
            // one still adds its alias to the language columns.
            if (propertyType == null || "".equals(prop.getAlias())) {
                if (prop instanceof MuliLangTextProp) {
                    multiLanguageField.add(prop.getAlias());
                }
                continue;
            }
            // Audit and creation columns are found by property name and get the labels defDate,
            // User and Org, whose values buildTableSql can replace with the scheme's presets.
            if (StringUtils.equals(prop.getName(), "createtime") || StringUtils.equals(prop.getName(), "modifytime")
                || StringUtils.equals(prop.getName(), "audittime") || StringUtils
                    .equals(prop.getName(), "auditdate")) {
                fields.put(prop.getAlias(), "defDate");
            } else if (StringUtils.equals(prop.getName(), "creator") || StringUtils.equals(prop.getName(), "modifier")
                || StringUtils.equals(prop.getName(), "auditor")) {
                fields.put(prop.getAlias(), "User");
            } else if (StringUtils.equals(prop.getName(), "org")) {
                fields.put(prop.getAlias(), "Org");
            } else {
                if (propertyType.equals(String.class)) {
                    fields.put(prop.getAlias(), "String");
                } else if (propertyType.equals(Boolean.class) || propertyType.equals(boolean.class)) {
                    fields.put(prop.getAlias(), "Boolean");
                } else if (propertyType.equals(Date.class)) {
                    fields.put(prop.getAlias(), "Date");
                } else if (propertyType.equals(ILocaleString.class)) {
                    fields.put(prop.getAlias(), "ILocaleString");
                } else if (propertyType.equals(DynamicObject.class)) {
                    if (prop instanceof MulBasedataProp) {
                        baseDatas.add(FPKID);
                        baseDatas.add(id.getAlias());
                        baseDatas.add("fbasedataid");
                        targetTableFiled.put(prop.getAlias(), baseDatas.toString());
                    } else {
                        DynamicObjectType dynamicComplexPropertyType =
                            ((BasedataProp)prop).getDynamicComplexPropertyType();
                        Class<?> type = dynamicComplexPropertyType.getProperty("id").getPropertyType();
                        if (type.equals(String.class)) {
                            fields.put(prop.getAlias(), "String");
                        }
                    }
                }
            }
            if (prop instanceof MuliLangTextProp) {
                multiLanguageField.add(prop.getAlias());
            }
        }
        // For example, an entity keyed fid with multi-language fields fname and fdesc records
        // "[fpkid, fid, flocaleid, fname, fdesc]" under alias plus "_l"; the map passed in is
        // changed directly.
        if (multiLanguageField.size() != 3) {
            targetTableFiled.put(entityType.getAlias() + "_l", multiLanguageField.toString());
        }
        return fields;
    }

    /**
     * 获取 ksql语句
     *
     * @param targetTableFiled 表有数据的字段集合
     * @param alias 主键别名
     * @param tableName 表名
     * @param ids 此表id
     * @param dbRouteKey 数据库
     * @param fieldTypes 字段集合
     * @param id 实体主表主键
     * @return ksql string
     */
    private String buildTableSql(HashMap<String, String> targetTableFiled, String alias, String tableName, String ids,
        String dbRouteKey, HashMap<String, String> fieldTypes, String id) {

        // Turns the stored list text back into columns, so "[fid, fa]" becomes "fid,fa"; the table
        // must already be in targetTableFiled.
        String newFields = targetTableFiled.get(tableName).substring(1, targetTableFiled.get(tableName).length() - 1)
            .replace(" ", "");
        String[] newField = newFields.split(",");
        // 存放各字段查询到的值
        String[] resultData = new String[newField.length];
        String presetDate;
        String presetUser;
        String presetOrg;
        Boolean disposeData;
        // 获取表中数据
        for (int i = 0; i < newField.length; i++) {
            SqlBuilder sqlStr = new SqlBuilder();
            sqlStr.append(String.format("select %s", newField[i]));
            sqlStr.append(String.format("from %s", tableName));
            sqlStr.append(String.format("where %s = '%s'", alias, ids));
            try (DataSet rows = selectResult(dbRouteKey, sqlStr)) {
                for (Row row : rows) {
                    resultData[i] = row.toString().substring(1, row.toString().length() - 1);
                }
            } catch (Exception e) {
                throw new KDBizException(e, new ErrorCode("ksql_nullfield", String.format(ResManager.loadKDString(
                    "请检查数据库中的%s是否存在。", "KsqlToolBillPlugin_12", FORMPLUGIN, new Object[0]), newField[i])),
                    ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
        // The mode and scheme presets are read from the model on every call, so they apply to each
        // statement alike.
        String criterion = this.getModel().getDataEntity().getString("generationtype");
        DynamicObject entryObject = this.getModel().getDataEntity().getDynamicObject("entryobjectid");
        String number = entryObject.getString("number");
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(number);
        mainEntityType.getAlias();
        mainEntityType.getPrimaryKey().getAlias();
        DynamicObject scheme = (DynamicObject)this.getModel().getValue("ksqlschemeid");
        // 获取数据默认值
        presetDate = scheme.get("presetdate").toString();
        presetUser = scheme.get("presetuser").toString();
        presetOrg = scheme.get("presetorg").toString();
        disposeData = scheme.getBoolean("disposedata");

        // 数据准备完后，开始写insert语句
        StringBuilder sb = new StringBuilder();
        String idAlias = "";
        String idValue = "";
        // 区分删除插入模式与判断模式
        if ("B".equals(criterion)) {
            sb.append(" IF NOT EXISTS ( SELECT 1 FROM ");
            sb.append(tableName);
            sb.append(" WHERE ");
            sb.append(alias);
            idAlias = alias;
            idValue = ids;
        } else {
            sb.append(" DELETE FROM ");
            sb.append(tableName);
            sb.append(" WHERE ");
            sb.append(alias);
            idAlias = alias;
            idValue = ids;
        }
        sb.append(" = ");
        // valueStart and valueEnd mark the key value so it can be put back after the statement
        // head is uppercased.
        int valueStart = sb.length();
        // 如果为str，在赋值前后需要''，不然无法运行
        if (fieldTypes.containsKey(idAlias)) {
            switch (fieldTypes.get(idAlias)) {
                case "String" :
                    sb.append("'");
                    sb.append(idValue);
                    sb.append("'");
                    fieldTypes.put(idAlias, "String");
                    break;
                default :
                    sb.append(idValue);
                    break;
            }
        } else {
            sb.append(idValue);
        }
        int valueEnd = sb.length();
        if ("B".equals(criterion)) {
            sb.append(" )\n");
        } else {
            sb.append(";\n");
        }
        sb.append(" INSERT INTO ");
        sb.append(tableName);
        sb.append(" (");
        String fields =
            targetTableFiled.get(tableName).substring(1, targetTableFiled.get(tableName).length() - 1).replace(" ", "");
        sb.append(fields);
        sb.append(")");
        sb.append(" VALUES ");
        sb.append("(");
        String[] field = fields.split(",");
        String statement = sb.toString();
        // The whole head (table, column names and keywords) is uppercased and then the original
        // key value is restored, so " delete from t_x where fid = 'ab'" becomes " DELETE FROM T_X
        // WHERE FID = 'ab'".
        sb = new StringBuilder(statement.toUpperCase());
        // 主键值保持原样，不转大写
        sb.replace(valueStart, valueEnd, statement.substring(valueStart, valueEnd));
        // Values follow the column order, since field and resultData come from the same list.
        for (int i = 0; i < field.length; i++) {
            // 先判断是否值为空,如果空的话直接空
            if (!StringUtils.equals(resultData[i], "")) {
                // 判断此字段类型是多少
                if (fieldTypes.containsKey(field[i])) {
                    switch (fieldTypes.get(field[i])) {
                        case "String" :
                            // 字符串和多语言使用''
                        case "ILocaleString" :
                        case "Boolean" :
                            if (StringUtils.equals(resultData[i], "") || StringUtils.equals(resultData[i], "null")) {
                                sb.append("' ',");
                            } else {
                                sb.append("'");
                                sb.append(resultData[i]);
                                sb.append("',");
                            }
                            break;
                        // A non-empty preset date replaces every non-empty creation, modification
                        // and audit time; otherwise the stored value is reformatted like a Date.
                        case "defDate" :
                            if ("null".equals(resultData[i]) || resultData[i].isEmpty()) {
                                sb.append("NULL");
                                sb.append(",");
                            } else {
                                if (!presetDate.isEmpty()) {
                                    sb.append("{ts'");
                                    sb.append(presetDate);
                                    sb.append("'},");

                                } else {
                                    sb.append("{ts'");
                                    // 去掉空格后截取到秒，并在日期与时间之间补空格
                                    char[] subDate = resultData[i].replace(" ", "").substring(0, 18).toCharArray();
                                    for (int j = 0; j < subDate.length; j++) {
                                        if (j == 10) {
                                            sb.append("  ");
                                        }
                                        sb.append(subDate[j]);
                                    }
                                    sb.append("'},");
                                }
                            }
                            break;
                        case "Date" :
                            if ("null".equals(resultData[i]) || resultData[i].isEmpty()) {
                                sb.append("NULL");
                                sb.append(",");
                            } else {
                                sb.append("{ts'");
                                String substring = resultData[i].replace(" ", "").substring(0, 18);
                                char[] chars = substring.toCharArray();
                                for (int j = 0; j < chars.length; j++) {
                                    if (j == 10) {
                                        sb.append("  ");
                                    }
                                    sb.append(chars[j]);
                                }
                                sb.append("'},");
                            }
                            break;
                        // A user or org value of "0", or a missing preset, keeps the stored value;
                        // any other value is replaced by the preset.
                        case "User" :
                            if ("0".equals(resultData[i]) || presetUser.isEmpty()) {
                                sb.append(resultData[i]);
                                sb.append(",");
                            } else {
                                sb.append(presetUser);
                                sb.append(",");
                            }
                            break;
                        case "Org" :
                            if ("0".equals(resultData[i]) || presetOrg.isEmpty()) {
                                sb.append(resultData[i]);
                                sb.append(",");
                            } else {
                                sb.append(presetOrg);
                                sb.append(",");
                            }
                            break;
                        default :
                            break;
                    }
                } else {
                    // Columns with no type label are written as numbers. Empty or "null" becomes 0
                    // or null depending on disposedata; otherwise trailing zeros are stripped, so
                    // "12.5000000000" becomes "12.5" and "100" stays "100" because toPlainString
                    // avoids "1E+2".
                    if (StringUtils.isEmpty(resultData[i]) || "null".equals(resultData[i])) {
                        if (disposeData.equals(Boolean.TRUE)) {
                            sb.append("0");
                        } else {
                            sb.append("null");
                        }
                        sb.append(",");
                    } else {
                        sb.append(new BigDecimal(resultData[i]).stripTrailingZeros().toPlainString());
                        sb.append(",");
                    }
                }
            } else {
                // 值为空的字段直接输入空，方便后续填写
                sb.append("' ',");
            }
        }
        // Removes the comma after the last value before closing the VALUES list.
        sb.deleteCharAt(sb.length() - 1);
        sb.append(");\n");
        return sb.toString();
    }

    /**
     * 文件的下载。
     *
     * @param sql 文件SQL结果
     */
    private void downloadFile(String sql) {
        Object downloadSqlFile = this.getModel().getValue("downloadsqlfile");
        // The checkbox value is compared with Boolean.TRUE.
        if (downloadSqlFile.equals(Boolean.TRUE)) {
            String entryObject =
                ((DynamicObject)this.getModel().getValue("entryobjectid")).getPkValue().toString();
            // The file name is the entity's primary key value followed by a timestamp to the
            // second, ending in .sql.
            String sqlFileName =
                String.format("%s_%s.sql", entryObject, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
            InputStream ins = new ByteArrayInputStream(sql.getBytes(StandardCharsets.UTF_8));
            // The UTF-8 bytes are stored in the temporary file cache with 5000 as its timeout
            // argument, and the returned URL is opened in the browser to start the download.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(sqlFileName, ins, 5000);
            this.getView().openUrl(url);
        }
    }


    /**
     * Opens the chosen entity's list as a modal in view status, filtered to the ids in dataid;
     * each id is parsed with Long.valueOf, so the ids must be numeric.
     */
    private void openDetail() {
        String ids = (String)this.getModel().getValue("dataid");
        if (StringUtils.isNotEmpty(ids)) {
            String[] idArr = ids.split("[,]");
            String entityId = getEntityId();
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId(entityId);
            listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            listShowParameter.setStatus(OperationStatus.VIEW);
            List<QFilter> qFilters = new ArrayList<>();
            Set<Long> idSet = new HashSet<>(32);
            for (String id : idArr) {
                idSet.add(Long.valueOf(id));
            }
            qFilters.add(new QFilter("id", "in", idSet));
            ListFilterParameter listFilterParameter = new ListFilterParameter(qFilters, null);
            listShowParameter.setListFilterParameter(listFilterParameter);
            this.getView().showForm(listShowParameter);
        } else {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择数据。", "KsqlToolBillPlugin_3", FORMPLUGIN, new Object[0]));
        }
    }

    /**
     * Opens the platform's KSQL translation form as a 1200 by 900 pixel modal with a localized
     * caption; no close callback is set, so nothing comes back to this form.
     */
    private void openKsqlTransWindow() {
        IFormView parentView = this.getView();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_frame_ksqltrans");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("1200px");
        css.setHeight("900px");
        parameter.getOpenStyle().setInlineStyleCss(css);
        parameter.setCaption(
            ResManager.loadKDString("KSQL翻译工具。", "KsqlToolBillPlugin_10", FORMPLUGIN, new Object[0]));
        parentView.showForm(parameter);
    }

}
