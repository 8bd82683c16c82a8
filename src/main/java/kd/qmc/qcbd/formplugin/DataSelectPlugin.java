/*
 * Turns the entity named by the "entityid" show parameter into a paged pick list. Grid columns,
 * entry properties and row values all come from the same filtered property list in
 * ExtendEntryentity, which each handler builds afresh from that parameter. loadCustomControlMetas
 * and beforeBindData add the columns, getEntityType registers the matching entry properties and
 * createNewData loads page 1. The paging buttons and edits to the query field go through
 * currentData, which clears the entry and reloads one page of 5000 records. OK returns the id
 * values of the selected rows, joined by commas, to the parent view.
 */
package kd.qmc.qcbd.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.qmc.qcbd.common.util.StringQMCUtil;

public class DataSelectPlugin extends AbstractFormPlugin implements ClickListener {
    /**
     * Keys of the entry and header fields; allpage and currentpage are written by
     * extendInCreateNewData and read back in click, so paging state lives in the form's data, not
     * in the plugin.
     */
    private static final String KEY_ENTRYENTITY = "entryentity";
    private static final String ENTITYID = "entityid";
    private static final String ID = "id";
    private static final String PREVIOUSPAGE = "previouspage";
    private static final String NEXTPAGE = "nextpage";
    private static final String ALLPAGE = "allpage";
    private static final String CURRENTPAGE = "currentpage";
    private static final String QUERY = "query";


    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);

        // Without the entity key no columns are added, so the entry keeps only its statically
        // designed layout.
        String entityid = this.getEntityId((FormShowParameter) e.getSource());
        if (null == entityid) {
            return;
        }

        //动态创建分录实体
        ExtendEntryentity extendEntryentity = new ExtendEntryentity(entityid, KEY_ENTRYENTITY);
        EntryAp eap = extendEntryentity.createDynamicEntryAp();

        // "id" names the control the metadata applies to, and "columns" carries the column
        // definitions of the generated EntryAp, one per filtered property.
        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", KEY_ENTRYENTITY);
        mapEntry.put("columns", eap.createControl().get("columns"));

        e.getItems().add(mapEntry);

    }

    /**
     * 获取动态实体的属性列表
     */
    public void getEntityType( GetEntityTypeEventArgs e) {

        // Entry properties are registered under the same names that createDynamicEntryAp uses as
        // column keys, so each grid column binds to a property of the entry row.
        String entityid = this.getEntityId(getView().getFormShowParameter());
        if (null == entityid) {
            return;
        }
        //动态创建分录实体的属性
        ExtendEntryentity extendEntryentity = new ExtendEntryentity(entityid, KEY_ENTRYENTITY);
        extendEntryentity.registDynamicProps(e);
    }

    /**
     * 创建最外层实体
     */
    public void createNewData(BizDataEventArgs e) {

        // The data entity is created before the parameter check, but on a missing entity id the
        // event's data entity is left unset.
        DynamicObject dataEntity = new DynamicObject(this.getModel().getDataEntityType());

        String entityid = this.getEntityId(getView().getFormShowParameter());
        if (null == entityid) {
            return;
        }

        ExtendEntryentity extendEntryentity = new ExtendEntryentity(entityid, KEY_ENTRYENTITY);
        // The first load always uses page 1 with no query text, and it also sets allpage and
        // currentpage on the header.
        e.setDataEntity(extendEntryentity.extendInCreateNewData(dataEntity, 1, null));
    }

    /**
     * 绑定数据之前，向控件中动态添加控件界面内容
     */
    @Override
    public void beforeBindData(EventObject e) {
        String entityid = this.getEntityId(getView().getFormShowParameter());
        if (null == entityid) {
            return;
        }
        EntryAp entryAp = new ExtendEntryentity(entityid, KEY_ENTRYENTITY).createDynamicEntryAp();

        //创建好的前端对象集合
        EntryGrid entryGrid = (EntryGrid) getView().getControl(KEY_ENTRYENTITY);
        // The runtime control built from the EntryAp is a container whose items are the field
        // edits; each one gets this view before it joins the grid so it can act on the form.
        Container container = (Container) entryAp.buildRuntimeControl();
        List<Control> fieldEdits = container.getItems();

        //将前端对象集合添加至界面显示
        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(getView());

            entryGrid.getItems().add(fieldEdit);
        }
    }

    /**
     * 按钮点击事件，实现确定、上一页、下一页、全选操作
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button bt = (Button) evt.getSource();

        //当前页
        int currentPage = this.getModel().getDataEntity().getInt(CURRENTPAGE);
        //总共页
        int allPage = this.getModel().getDataEntity().getInt(ALLPAGE);
        //查询条件
        String query = this.getModel().getDataEntity().getString(QUERY);
        switch (bt.getKey()) {
            case "btnok":
                backfillMessage();
                break;
            case PREVIOUSPAGE:
                //上一页
                prePage(currentPage, query);
                break;
            case NEXTPAGE:
                //下一页
                nextPage(currentPage, allPage, query);
                break;
            case "selectall":
                EntryGrid entryGrid = (EntryGrid) getControl(KEY_ENTRYENTITY);
                DynamicObjectCollection entrys = getModel().getEntryEntity(KEY_ENTRYENTITY);
                // Builds the indexes 0 to n-1 of the rows loaded for the current page, so select
                // all covers at most the 5000 rows of that page.
                int[] indexs = new int[entrys.size()];
                for (int i = 0; i < entrys.size(); i++) {
                    indexs[i] = i;
                }
                entryGrid.selectRows(indexs, 1);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Any edit of the query field restarts at page 1, so the new filter's page count and the
        // current page stay consistent.
        if (StringUtils.equals(QUERY, name)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);

            String query = dataEntity.getString(QUERY);
            int currentPage = 1;
            currentData(currentPage, query);
        }
    }

    /**
     * 注册click事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btncancel", PREVIOUSPAGE, NEXTPAGE, "selectall");
    }

    /**
     * 下一页事件
     */
    private void nextPage(int currentPage, int allPage, String query) {
        // On the last page nothing reloads; with 3 of 3 pages the click is ignored. prePage
        // likewise ignores page 1.
        if (currentPage < allPage) {
            currentPage = currentPage + 1;
            currentData(currentPage, query);
        }
    }

    /**
     * 上一页事件
     */
    private void prePage(int currentPage, String query) {
        if (currentPage > 1) {
            currentPage = currentPage - 1;
            currentData(currentPage, query);
        }

    }

    /**
     * 刷新当前页面数据
     */
    private void currentData(int currentPage, String query) {
        //更新当前页总共页数据到界面上
        this.getView().updateView();
        // 删除分录行信息
        this.getModel().deleteEntryData(KEY_ENTRYENTITY);

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String entityid = this.getEntityId(getView().getFormShowParameter());
        if (null == entityid) {
            return;
        }

        ExtendEntryentity extendEntryentity = new ExtendEntryentity(entityid, KEY_ENTRYENTITY);
        // Fills the entry of the model's own data entity in place and updates allpage and
        // currentpage on it.
        extendEntryentity.extendInCreateNewData(dataEntity, currentPage, query);

        // Only the grid and the current page field are redrawn after the reload.
        getView().updateView(KEY_ENTRYENTITY);
        getView().updateView(CURRENTPAGE);
    }

    /**
     * 按钮点击确定时获取选中数据id并返回给父页面。
     */
    private void backfillMessage() {
        EntryGrid entryGrid = (EntryGrid) getControl(KEY_ENTRYENTITY);
        int[] indexs = entryGrid.getSelectRows();
        StringBuilder pksb = new StringBuilder();
        // With no selected row the parent still gets a reply, an empty string, and the dialog
        // closes.
        if (indexs.length == 0) {
            getView().returnDataToParent(pksb.toString());
            getView().close();

            return;
        }

        for (int i = 0; i < indexs.length; i++) {
            DynamicObject row = getModel().getEntryRowEntity(KEY_ENTRYENTITY, indexs[i]);
            // Row indexes are the grid's selected positions on the current page; the id column is
            // always present because the constructor always appends it.
            pksb.append(row.getString(ID)).append(',');
        }
        // Drops the trailing comma, so ids 7 and 9 give "7,9".
        pksb.delete(pksb.length() - 1, pksb.length());


        getView().returnDataToParent(pksb.toString());
        getView().close();
    }

    protected String getEntityId(FormShowParameter fsp) {
        // Returns null when the form was opened without an entityid parameter, which every handler
        // treats as "do nothing".
        return (String) fsp.getCustomParam(ENTITYID);
    }

    /**
     * 后端此处实现动态分录、分页功能，以及实体字段动态注册
     */
    public static class ExtendEntryentity {
        // 实体标识
        String entityId;
        // 实体元数据
        MainEntityType mainEntityType;
        // 实体中需要被注册的属性
        List<IDataEntityProperty> dataEntityPropertyCol;
        // 被注册属性的实体，一般是分录
        String entryentity;
        // 根据实体获取每个属性的map
        Map<String, IDataEntityProperty> keyPropMap;

        /**
         * With a null entity id the constructor returns at once and leaves every field null; the
         * plugin's handlers check for null before constructing.
         */
        public ExtendEntryentity(String entityId, String entryentity) {
            if (entityId == null) {
                return;
            }
            this.entityId = entityId;
            this.entryentity = entryentity;

            //实体元数据
            this.mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
            dataEntityPropertyCol = new ArrayList<>();

            //只保留符合条件的简单字段
            mainEntityType.getProperties().forEach(iDataEntityProperty -> {

                // A property is excluded when it is the id, a long, currency, multilingual text,
                // modifier or date-time property, not a simple property, in a table group, or
                // without an alias.
                boolean notAdd = "id".equals(iDataEntityProperty.getName())
                        || (iDataEntityProperty instanceof LongProp)
                        || (iDataEntityProperty instanceof CurrencyProp)
                        || (iDataEntityProperty instanceof MuliLangTextProp)
                        || (iDataEntityProperty instanceof ModifierProp)
                        || !(iDataEntityProperty instanceof DynamicSimpleProperty)
                        || (iDataEntityProperty instanceof DateTimeProp)
                        || StringUtils.isNotEmpty(iDataEntityProperty.getTableGroup())
                        || StringUtils.isEmpty(iDataEntityProperty.getAlias());
                // biztype, billtype and transactype are kept even when the checks above would
                // exclude them.
                if (StringQMCUtil.inside(iDataEntityProperty.getName(), new String[]{"biztype", "billtype", "transactype"})){
                    notAdd = false;
                }

                if (!notAdd) {
                    dataEntityPropertyCol.add(iDataEntityProperty);
                }
                //加入masterid
                if (!dataEntityPropertyCol.contains(iDataEntityProperty) && "masterid".equals(iDataEntityProperty.getName())) {
                    dataEntityPropertyCol.add(iDataEntityProperty);
                }
                //加入名称
                if ("name".equals(iDataEntityProperty.getName())) {
                    TextProp nameTextProp = new TextProp();
                    IDataEntityProperty nameProp = mainEntityType.getProperties().get("name");
                    nameTextProp.setAlias(nameProp.getAlias());
                    nameTextProp.setDisplayName(nameProp.getDisplayName());
                    nameTextProp.setName(nameProp.getName());
                    dataEntityPropertyCol.add(nameTextProp);
                }
            });
            //加入主键
            TextProp idTextProp = new TextProp();
            IDataEntityProperty idProp = mainEntityType.getProperties().get("id");
            idTextProp.setAlias(idProp.getAlias());
            idTextProp.setDisplayName(idProp.getDisplayName());
            idTextProp.setName(idProp.getName());
            dataEntityPropertyCol.add(idTextProp);

            // Maps the keys used when rows are filled. Base data with a stored reference id is
            // keyed by its name; every stored property is also keyed as name plus ".number";
            // "name" is keyed by its own name. Non-base-data values are copied by property name,
            // so several keys can write the same column.
            keyPropMap = new HashMap<>();
            dataEntityPropertyCol.forEach(iDataEntityProperty -> {
                IDataEntityProperty refProp = null;
                if (iDataEntityProperty instanceof BasedataProp) {
                    refProp = ((BasedataProp) iDataEntityProperty).getRefIdProp();
                    if (!refProp.isDbIgnore()) {
                        keyPropMap.put(iDataEntityProperty.getName(), iDataEntityProperty);
                    }
                }
                if (!iDataEntityProperty.isDbIgnore()) {
                    keyPropMap.put(iDataEntityProperty.getName() + ".number", iDataEntityProperty);
                }
                //加入名称
                if ("name".equals(iDataEntityProperty.getName())) {
                    keyPropMap.put(iDataEntityProperty.getName(), iDataEntityProperty);
                }
            });
        }

        /**
         * @return 动态实例化分录实体
         */
        EntryAp createDynamicEntryAp() {
            // One text column per property, in list order, each keyed by the property name so it
            // matches the registered entry property.
            EntryAp entryAp = new EntryAp();
            entryAp.setKey("entryap");

            dataEntityPropertyCol.forEach(iDataEntityProperty -> {
                EntryFieldAp fieldAp = new EntryFieldAp();
                fieldAp.setId(iDataEntityProperty.getName());
                fieldAp.setKey(iDataEntityProperty.getName());
                fieldAp.setName(iDataEntityProperty.getDisplayName());

                TextField field = new TextField();
                //id
                if ("id".equals(iDataEntityProperty.getName())) {
                    fieldAp.setName(new LocaleString(ResManager.loadKDString("主键", "MalPreinDataSelectPlugin_0", "scm-mal-formplugin")));
                }
                field.setId(iDataEntityProperty.getName());
                field.setKey(iDataEntityProperty.getName());
                fieldAp.setField(field);

                entryAp.getItems().add(fieldAp);
            });

            return entryAp;
        }

        /**
         * 给entryentity实体注册定义的属性
         */
        void registDynamicProps(GetEntityTypeEventArgs e) {
            MainEntityType oldMainType = e.getOriginalEntityType();
            MainEntityType newMainType = null;
            try {
                // The original type stays unchanged; only the clone gains the entry properties and
                // is returned through setNewEntityType.
                newMainType = (MainEntityType) oldMainType.clone();
            } catch (CloneNotSupportedException exp) {
                throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
            }

            // The entry is found by the key given to the constructor and is assumed to be an
            // EntryType.
            EntryType entryType = (EntryType) newMainType.getAllEntities().get(entryentity);
            //注册
            dataEntityPropertyCol.forEach(prop -> {
                try {
                    // Simple properties are registered as simple and base data as complex;
                    // properties of any other kind are skipped. Clones are registered, so the
                    // property objects of the source entity are not attached to the entry.
                    if (prop instanceof DynamicSimpleProperty) {
                        entryType.registerSimpleProperty((DynamicSimpleProperty) prop.clone());
                    } else if (prop instanceof BasedataProp) {
                        entryType.registerComplexProperty((DynamicComplexProperty) prop.clone());
                    }
                } catch (CloneNotSupportedException e1) {
                    throw new KDBizException(e1.getMessage());
                }
            });

            e.setNewEntityType(newMainType);
        }


        /**
         * 分页查询数据并填充entryentity实体分录
         */
        public DynamicObject extendInCreateNewData(DynamicObject dataEntity, int page, String query) {
            DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryentity);
            // Sorts by the first creation-date property, newest first, or unsorted when the entity
            // has none.
            String orderBy = getOrderBy(BusinessDataServiceHelper.newDynamicObject(entityId).getDynamicObjectType());
            DynamicObject[] records;
            int pageCount = 0;
            if (StringUtils.isNotEmpty(query)) {
                String[] field = getSelectField().split(",");
                String queryField = "";
                ArrayList<String> fieldList=new ArrayList<>(16);
                fieldList.addAll(Arrays.asList(field));
                // The search runs on "number" if it is among the selected fields, otherwise on
                // "billno". With neither there is no field to search, so all records are loaded.
                if(fieldList.contains("number")) {
                     queryField = "number";
                }else if (fieldList.contains("billno")) {
                     queryField = "billno";
                }
                QFilter filter;
                // Space-separated text matches exactly; "A01 A02" gives in (A01, A02). Single text
                // is a contains match; "A0" gives like %A0%.
                if (query.contains(" ")) {
                    String[] split = query.split(" ");
                    filter = new QFilter(queryField, "in", split);
                } else {
                     filter = new QFilter(queryField, "like", "%" + query + "%");
                }
                QFilter[] filters = queryField.isEmpty() ? null : new QFilter[]{filter};
                // page is one-based here; the load call receives page - 1 as a zero-based page
                // index with 5000 records per page.
                records = BusinessDataServiceHelper.load(entityId, getSelectField(), filters, orderBy, page-1, 5000);
                // The count comes from the ids of every record the filter admits, as below.
                DataSet idSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityId, "id", filters, orderBy);
                pageCount = (idSet.count("id", true) - 1) / 5000 + 1;
                idSet.close();
            } else {
                //查询id
                DataSet idSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityId, "id", null, orderBy);
                // The total is counted from a separate id-only query. For example, 12000 ids gives
                // 11999 / 5000 + 1 = 3 pages, 10000 ids 2 pages, and no ids 1 page.
                pageCount = (idSet.count("id", true) - 1) / 5000 + 1;
                idSet.close();
                records = BusinessDataServiceHelper.load(entityId, getSelectField(), null, orderBy, page-1, 5000);
            }
            // Page totals are written to the header so the next click can bound paging.
            dataEntity.set(ALLPAGE, pageCount);
            dataEntity.set(CURRENTPAGE, page);
            // One entry row is appended per loaded record; the caller is expected to have cleared
            // the entry first.
            for (DynamicObject record : records) {
                DynamicObject newRow = rows.addNew();
                for (Map.Entry<String, IDataEntityProperty> entry : keyPropMap.entrySet()) {
                    String propKey = entry.getKey();
                    IDataEntityProperty propVal = entry.getValue();
                    // Base data is stored as text: masterid shows its number and other base data
                    // its name, with null stored as "".
                    if (propVal instanceof BasedataProp) {
                        if ("masterid".equals(propKey)) {
                            Object valObj = record.get(propKey + ".number");
                            newRow.set(propKey, valObj == null ? "" : String.valueOf(valObj));
                        } else {
                            Object valObj = record.get(propKey + ".name");
                            newRow.set(propKey, valObj == null ? "" : String.valueOf(valObj));
                        }
                    } else {
                        // Other values are copied unchanged under the property's own name.
                        newRow.set(propVal.getName(), record.get(propVal.getName()));
                    }
                }
            }
            return dataEntity;
        }

        private String getOrderBy(DynamicObjectType dynamicObjectType) {
            DataEntityPropertyCollection dataEntityPropertyCollection = dynamicObjectType.getProperties();
            // Properties are scanned in declaration order, so with two creation-date properties
            // the first wins, giving "<name> desc".
            for (IDataEntityProperty property : dataEntityPropertyCollection) {
                if (property instanceof CreateDateProp) {
                    return property.getName() + " desc";
                }
            }
            return "";
        }

        String getSelectField() {
            StringBuilder sb = new StringBuilder();

            mainEntityType.getProperties();
            // Base data with a stored reference id adds its own name and name plus ".name" for the
            // display text; any stored property adds its name. The load call and the search field
            // check in extendInCreateNewData both use this list.
            dataEntityPropertyCol.forEach(iDataEntityProperty -> {
                IDataEntityProperty refProp = null;
                if (iDataEntityProperty instanceof BasedataProp) {
                    refProp = ((BasedataProp) iDataEntityProperty).getRefIdProp();
                    if (!refProp.isDbIgnore()) {
                        sb.append(iDataEntityProperty.getName()).append(',');
                        sb.append(iDataEntityProperty.getName() + ".name").append(',');
                    }
                }
                if (!iDataEntityProperty.isDbIgnore()) {
                    sb.append(iDataEntityProperty.getName()).append(',');
                }
            });
            // Removes the trailing comma, so "billno,id," becomes "billno,id".
            sb.delete(sb.length() - 1, sb.length());

            return sb.toString();
        }
    }
}
